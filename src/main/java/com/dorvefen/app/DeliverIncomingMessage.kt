/*
 * Stores a pushed message locally, then reports its delivery back to the sender.
 */
package com.dorvefen.app

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.NotificationItem

internal suspend fun deliverIncomingMessage(repository: DorvefenRepository, notif: NotificationItem) {
    // Saving needs both a chat id and a sender id; without them only the delivery mark runs.
    if (notif.chatId.isNotEmpty() && notif.senderId.isNotEmpty()) {
        // Non-positive timestamps, such as 0, fall back to the current time.
        val createdAt = if (notif.createdAtMs > 0L) notif.createdAtMs else System.currentTimeMillis()
        repository.saveIncomingFcmMessage(
            chatId = notif.chatId,
            messageId = notif.messageId,
            senderId = notif.senderId,
            senderName = notif.senderName,
            senderPhoto = notif.senderPhoto,
            text = notif.body,
            mediaType = "text",
            createdAtMs = createdAt,
        )
    }
    repository.markMessageAsDelivered(notif.chatId, notif.messageId, notif.senderId)
}
