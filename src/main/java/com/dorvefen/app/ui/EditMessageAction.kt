/*
 * Applies new text to one message in a chat through the repository, then shows a brief
 * confirmation toast.
 */
package com.dorvefen.app.ui

import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Message

internal class EditMessageAction(
    private val repository: DorvefenRepository,
    private val chatId: String,
    private val msgToEdit: Message,
    private val trimmed: String,
    private val context: android.content.Context,
) {
    suspend fun run() {
        repository.editMessage(chatId, msgToEdit.id, trimmed)
        // Runs only if editMessage returns without throwing, since failures propagate to the
        // caller.
        Toast.makeText(context, "Message updated", Toast.LENGTH_SHORT).show()
    }
}
