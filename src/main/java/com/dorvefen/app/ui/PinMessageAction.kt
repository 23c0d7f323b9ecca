/*
 * Pins or unpins a message through the repository, sending its text along, then confirms with a
 * short toast.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Message

internal suspend fun pinMessageAction(repository: DorvefenRepository, chatId: String, targetMsg: Message, newPinned: Boolean, context: Context) {
    repository.pinMessage(chatId, targetMsg.id, newPinned, targetMsg.text)
    // The toast appears only if the repository call returned without throwing.
    Toast.makeText(context, if (newPinned) "Message pinned \uD83D\uDCCC" else "Message unpinned", Toast.LENGTH_SHORT).show()
}
