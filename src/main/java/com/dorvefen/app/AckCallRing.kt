/*
 * Acknowledges a ringing call using the notification's chat, call and sender ids, and discards any
 * exception.
 */
package com.dorvefen.app

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.NotificationItem

internal suspend fun acknowledgeCallRing(repository: DorvefenRepository, notif: NotificationItem) {
    try {
        repository.ackCallRing(notif.chatId, notif.callId, notif.senderId)
    } catch (_: Exception) {}
}
