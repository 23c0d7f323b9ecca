/*
 * Flips a member's admin flag through the repository, shows a toast for the new role, then clears
 * the selected member.
 */
package com.dorvefen.app.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.UserProfile

@Suppress("LongParameterList")
internal suspend fun setGroupAdminAction(
    repository: DorvefenRepository,
    liveChat: Chat,
    target: UserProfile,
    isTargetAdmin: Boolean,
    context: Context,
    selectedMemberForAction: MutableState<UserProfile?>,
) {
    // Uses chatId when id is empty.
    val chatIdentifier = liveChat.id.ifEmpty { liveChat.chatId }
    // Sends the inverse of the current flag: isTargetAdmin false promotes the member and true
    // dismisses them.
    repository.setGroupMemberAdmin(chatIdentifier, target.id, !isTargetAdmin)
    // The message is chosen from the same flag, so it reports the state after the change.
    Toast.makeText(
        context,
        if (!isTargetAdmin) "${target.displayName} is now Admin" else "Admin dismissed",
        Toast.LENGTH_SHORT,
    ).show()
    selectedMemberForAction.value = null
}
