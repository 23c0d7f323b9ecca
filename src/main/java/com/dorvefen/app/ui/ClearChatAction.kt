/*
 * Clears a chat's stored messages through the repository and shows a short toast for success or
 * for the caught exception's message.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat

suspend fun clearChatAction(repository: DorvefenRepository, chat: Chat, context: Context) {
    try {
        // Falls back to chatId when id is empty.
        repository.clearChatMessages(chat.id.ifEmpty { chat.chatId })
        Toast.makeText(context, "Chat history cleared", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Could not clear chat: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
