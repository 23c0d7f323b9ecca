/*
 * Flips a member's mute state through the repository, shows a toast naming the member and the new
 * state, then clears the selected member.
 */
package com.dorvefen.app.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.UserProfile

@Suppress("LongParameterList")
internal suspend fun toggleMuteMemberAction(
    repository: DorvefenRepository,
    liveChat: Chat,
    target: UserProfile,
    isTargetMuted: Boolean,
    context: Context,
    selectedMemberForAction: MutableState<UserProfile?>,
) {
    // Uses chatId when id is empty.
    val chatIdentifier = liveChat.id.ifEmpty { liveChat.chatId }
    // Passes the inverse of the current state: isTargetMuted false mutes the member.
    repository.toggleMuteGroupMember(chatIdentifier, target.id, !isTargetMuted)
    Toast.makeText(
        context,
        if (!isTargetMuted) "${target.displayName} muted" else "${target.displayName} unmuted",
        Toast.LENGTH_SHORT,
    ).show()
    // Runs only after the repository call returns; if that call throws, the selection stays set.
    selectedMemberForAction.value = null
}
