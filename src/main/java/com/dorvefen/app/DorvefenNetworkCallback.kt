package com.dorvefen.app

import android.net.ConnectivityManager
import android.net.Network
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.util.NotificationHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Resets the relay backoff when a network becomes available and marks the user online
 * if the app is in the foreground. Then flushes pending operations and syncs messages
 * delivered while offline.
 */
class DorvefenNetworkCallback(
    private val scope: CoroutineScope,
    private val repository: DorvefenRepository,
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        // The work runs in the given scope rather than on the callback thread.
        scope.launch {
            try {
                repository.resetRelayBackoffIfNeeded()
                // In the background, backoff is still reset and pending ops flushed without
                // showing the user online.
                if (NotificationHelper.isAppInForeground()) {
                    repository.updateOnlineStatus(true)
                }
                repository.flushPendingOps()
            } catch (_: Exception) {
                // A failure above skips the offline-delivered sync.
                return@launch
            }
            try {
                repository.syncOfflineDeliveredMessages()
            } catch (_: Exception) {}
        }
    }
}
