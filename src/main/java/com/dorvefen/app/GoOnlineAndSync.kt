/*
 * Resets relay backoff, marks the user online and flushes pending operations; only if all three
 * succeed does it sync offline-delivered messages, whose failure is ignored.
 */
package com.dorvefen.app

import com.dorvefen.app.data.DorvefenRepository

internal suspend fun goOnlineAndSync(repository: DorvefenRepository) {
    try {
        repository.resetRelayBackoffIfNeeded()
        repository.updateOnlineStatus(true)
        repository.flushPendingOps()
    } catch (_: Exception) {
        return
    }
    try {
        repository.syncOfflineDeliveredMessages()
    } catch (_: Exception) {}
}
