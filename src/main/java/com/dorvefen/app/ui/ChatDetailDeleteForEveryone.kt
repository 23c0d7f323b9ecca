/*
 * Deletes the given messages from a chat for every participant through the repository, then shows
 * a short confirmation toast.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Message

internal suspend fun chatDetailDeleteForEveryone(
    repository: DorvefenRepository,
    chatId: String,
    targetsCopy: List<Message>,
    context: Context,
) {
    // The toast only shows if this suspend call returns without throwing.
    repository.deleteMessages(chatId, targetsCopy, true)
    Toast.makeText(context, "Deleted for everyone", Toast.LENGTH_SHORT).show()
}
