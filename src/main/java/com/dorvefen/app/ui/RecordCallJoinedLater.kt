/*
 * Records the call as joined, reading activeCallId when it runs and discarding any exception so
 * the caller never sees a failure.
 */
package com.dorvefen.app.ui

import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository

internal suspend fun recordCallJoinedLater(
    repository: DorvefenRepository,
    effectiveChatId: String,
    activeCallId: MutableState<String>
) {
    try {
        repository.markCallJoined(effectiveChatId, activeCallId.value)
    } catch (e: Exception) {
        // ignore
    }
}
