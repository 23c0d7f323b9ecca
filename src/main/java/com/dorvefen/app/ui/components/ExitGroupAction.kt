package com.dorvefen.app.ui.components

import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat

/** Removes the current user from the group, closes the confirm dialog and notifies the caller. */
class ExitGroupAction(
    private val repository: DorvefenRepository,
    private val liveChat: Chat,
    private val currentUid: String,
    private val onGroupExited: () -> Unit,
    private val showExitConfirmDialog: MutableState<Boolean>,
) {
    suspend fun invoke() {
        val cid = liveChat.id.ifEmpty { liveChat.chatId }
        // Removal comes first. If it throws, the dialog stays open and onGroupExited is never
        // called.
        repository.removeGroupMember(cid, currentUid)
        showExitConfirmDialog.value = false
        onGroupExited()
    }

}
