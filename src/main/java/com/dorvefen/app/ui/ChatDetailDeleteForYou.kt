/*
 * Deletes the given messages from a chat only for the current user, then shows a short
 * confirmation toast.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Message

internal suspend fun chatDetailDeleteForYou(
    repository: DorvefenRepository,
    chatId: String,
    targetsCopy: List<Message>,
    context: Context,
) {
    // Passing false rather than true is the only difference from the for-everyone path.
    repository.deleteMessages(chatId, targetsCopy, false)
    Toast.makeText(context, "Deleted for you", Toast.LENGTH_SHORT).show()
}
