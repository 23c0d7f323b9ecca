/*
 * Flips a chat's archived flag through the repository, then confirms with a short toast. Because
 * it suspends, it must be called from a coroutine.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository

internal suspend fun ToggleChatArchive(
    repository: DorvefenRepository,
    chatIdToAct: String,
    isArchivedActive: Boolean,
    context: Context,
) {
    repository.setChatArchived(chatIdToAct, !isArchivedActive)
    // The toast text follows the new state: when isArchivedActive was false, the chat has just
    // been archived.
    Toast.makeText(context, if (!isArchivedActive) "Chat archived 📦" else "Chat unarchived", Toast.LENGTH_SHORT).show()
}
