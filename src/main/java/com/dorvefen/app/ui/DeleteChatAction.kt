/*
 * Deletes a chat through the repository, then shows a short toast confirming it or carrying the
 * caught exception's message.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat

suspend fun deleteChatAction(repository: DorvefenRepository, chat: Chat, context: Context) {
    try {
        // An empty id falls back to chatId.
        repository.deleteChat(chat.id.ifEmpty { chat.chatId })
        Toast.makeText(context, "Chat deleted", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Could not delete chat: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
