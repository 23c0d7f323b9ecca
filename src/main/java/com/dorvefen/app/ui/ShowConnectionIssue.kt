/*
 * Shows a signaling error as a connection issue only before the call connects and before any
 * hangup; otherwise the message is dropped without a log.
 */
package com.dorvefen.app.ui

import android.util.Log
import androidx.compose.runtime.MutableState

internal fun showConnectionIssue(
    errMsg: String,
    isConnected: MutableState<Boolean>,
    isHangupHandled: MutableState<Boolean>,
    callState: MutableState<String>
) {
    if (!isConnected.value && !isHangupHandled.value) {
        callState.value = "Connection issue…"
        Log.w("CallScreen", "Signaling error: $errMsg")
    }
}
