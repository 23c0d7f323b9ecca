/*
 * Stores a message that arrived by push notification, then selects the chat it belongs to in the
 * caller's Compose state. The save is awaited before the chat lookup starts. Any exception from
 * either step is swallowed, so a failed save also skips navigation and leaves selectedChat
 * unchanged.
 */
package com.dorvefen.app

import androidx.compose.runtime.MutableState

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat

/**
 * Saves the incoming FCM message through the repository first, then opens its chat.
 */
internal suspend fun handleIncomingFcm(
    extraSenderId: String,
    extraMsgId: String,
    extraMsgText: String,
    repository: DorvefenRepository,
    chatId: String,
    extraSenderName: String,
    extraMediaType: String,
    extraCreatedAtMs: Long,
    selectedChat: MutableState<Chat?>
) {
    try {
        // ── Step 1: Persist the message ───────────────────────────────────
        if (extraSenderId.isNotEmpty() && (extraMsgId.isNotEmpty() || extraMsgText.isNotEmpty())) {
            // Runs only with a non-empty sender and either an id or some text; otherwise nothing
            // is saved, but the chat is still looked up. A non-positive timestamp such as 0 is
            // replaced with the current time.
            repository.saveIncomingFcmMessage(
                chatId = chatId,
                messageId = extraMsgId,
                senderId = extraSenderId,
                senderName = extraSenderName,
                senderPhoto = "",
                text = extraMsgText,
                mediaType = extraMediaType,
                createdAtMs = if (extraCreatedAtMs > 0) extraCreatedAtMs else System.currentTimeMillis()
            )
        }
        // ── Step 2: Navigate to the chat ──────────────────────────────────
        repository.getOrBuildChatForNotification(
            chatId = chatId,
            senderId = extraSenderId,
            senderName = extraSenderName,
            messageText = extraMsgText,
            createdAt = extraCreatedAtMs
        )?.let { selectedChat.value = it }
    } catch (e: Exception) { }
}
