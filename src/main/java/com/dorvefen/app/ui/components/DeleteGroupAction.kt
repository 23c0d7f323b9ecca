package com.dorvefen.app.ui.components

import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat

/** Permanently deletes the group chat, closes the confirm dialog and notifies the caller. */
class DeleteGroupAction(
    private val repository: DorvefenRepository,
    private val liveChat: Chat,
    private val onGroupExited: () -> Unit,
    private val showDeleteConfirmDialog: MutableState<Boolean>,
) {
    suspend fun invoke() {
        val cid = liveChat.id.ifEmpty { liveChat.chatId }
        // If the delete throws, the confirm dialog stays open and onGroupExited is not called.
        repository.deleteChatPermanently(cid)
        showDeleteConfirmDialog.value = false
        onGroupExited()
    }

}
