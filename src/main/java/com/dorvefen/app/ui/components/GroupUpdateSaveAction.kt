/*
 * Sends the edited name and description to the repository, then hides the edit dialog and shows a
 * toast; invoke must run in a coroutine.
 */
package com.dorvefen.app.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat

/** Saves the edited group name and description, then closes the edit dialog. */
class GroupUpdateSaveAction(
    private val repository: DorvefenRepository,
    private val liveChat: Chat,
    private val context: Context,
    private val groupNameInput: MutableState<String>,
    private val groupDescInput: MutableState<String>,
    private val showEditGroupInfoDialog: MutableState<Boolean>,
) {
    suspend fun invoke() {
        // Uses chatId when id is empty, and resends the current photo URL unchanged.
        repository.updateGroupDetails(liveChat.id.ifEmpty { liveChat.chatId }, groupNameInput.value, liveChat.groupPhotoUrl, groupDescInput.value)
        // Reached only if the update returns; a thrown error skips this and leaves the dialog
        // open.
        showEditGroupInfoDialog.value = false
        Toast.makeText(context, "Group updated!", Toast.LENGTH_SHORT).show()
    }

}
