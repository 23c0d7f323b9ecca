/*
 * Acknowledges delivery for at most the first three pending chats, recording a per-chat timestamp
 * before each request.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.Chat

internal suspend fun DorvefenRepository.markPendingChatsDelivered(pendingDeliveredChats: List<Chat>) {
    pendingDeliveredChats.take(3).forEach { chat ->
        // Fall back to chatId when the chat has no id
        val remoteChatId = chat.id.ifEmpty { chat.chatId }
        if (remoteChatId.isNotEmpty()) {
            lastDeliveredAckByChatMs[remoteChatId] = System.currentTimeMillis()
            // Errors are swallowed so one failing chat does not stop the rest, and its timestamp
            // stays recorded.
            try {
                markMessagesAsDelivered(remoteChatId)
            } catch (_: Exception) {
            }
        }
    }
}
