/*
 * Sends one empty call list, then closes the channel, so awaitClose returns at once with nothing
 * to clean up.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.CallSession
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

class CallHistoryEmptySnapshot {
    suspend fun ProducerScope<List<CallSession>>.open() {
        trySend(emptyList())
        close()
        awaitClose { }
    }
}
