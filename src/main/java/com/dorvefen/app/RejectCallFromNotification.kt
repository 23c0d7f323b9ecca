package com.dorvefen.app

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.NotificationItem

// ── Quick-action handlers ────────────────────────────────────────────────────

/**
 * Rejects an incoming call from a notification by setting its call status to "rejected".
 */
internal suspend fun rejectCallFromNotification(repository: DorvefenRepository, notif: NotificationItem) {
    // Unlike rejectIncomingCall, no peer ids are passed, and exceptions reach the caller.
    repository.updateCallStatus(notif.chatId, notif.callId, "rejected")
}
