/*
 * Removes a member from the group through the repository, confirms it with a toast, then clears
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
internal suspend fun removeMemberAction(
    repository: DorvefenRepository,
    liveChat: Chat,
    target: UserProfile,
    context: Context,
    selectedMemberForAction: MutableState<UserProfile?>,
) {
    // Uses the chat's id, or chatId when id is an empty string.
    val chatIdentifier = liveChat.id.ifEmpty { liveChat.chatId }
    // If this suspend call throws, the toast and the selection reset are both skipped.
    repository.removeGroupMember(chatIdentifier, target.id)
    Toast.makeText(context, "${target.displayName} removed from group", Toast.LENGTH_SHORT).show()
    selectedMemberForAction.value = null
}
