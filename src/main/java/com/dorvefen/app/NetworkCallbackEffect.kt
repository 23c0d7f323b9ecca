/*
 * On dispose, unregisters the network callback from the connectivity manager. A null manager is
 * skipped, and any exception from unregistering is swallowed.
 */
package com.dorvefen.app

import android.net.ConnectivityManager

import androidx.compose.runtime.DisposableEffectResult

class NetworkCallbackEffect(private val cm: ConnectivityManager?, private val netCallback: ConnectivityManager.NetworkCallback) : DisposableEffectResult {
    override fun dispose() {
        try {
            if (cm != null) {
                cm.unregisterNetworkCallback(netCallback)
            }
        } catch (_: Exception) {
        }
    }
}
