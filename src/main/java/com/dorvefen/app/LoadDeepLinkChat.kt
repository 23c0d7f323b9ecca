package com.dorvefen.app

import androidx.compose.runtime.MutableState

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat

/**
 * Opens the chat for a deep-linked chat id, building a chat model for it if needed.
 */
internal suspend fun loadDeepLinkChat(
    repository: DorvefenRepository,
    deepChatId: String,
    selectedChat: MutableState<Chat?>
) {
    // Failures are swallowed and selectedChat stays unchanged.
    try {
        // A deep link carries no sender or message, so those are empty and the current time is
        // used.
        repository.getOrBuildChatForNotification(
            chatId = deepChatId,
            senderId = "",
            senderName = "",
            messageText = "",
            createdAt = System.currentTimeMillis()
        )?.let { chat -> selectedChat.value = chat }
    } catch (e: Exception) { }
}
