/*
 * Sets the notification's call to status "busy"; any exception reaches the caller.
 */
package com.dorvefen.app

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.NotificationItem

internal suspend fun markCallBusy(repository: DorvefenRepository, notif: NotificationItem) {
    repository.updateCallStatus(notif.chatId, notif.callId, "busy")
}
