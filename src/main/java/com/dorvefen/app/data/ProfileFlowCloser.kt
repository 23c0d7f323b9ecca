/*
 * Sends a single null profile, closes the channel, then suspends until the producer is cancelled.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.UserProfile
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

internal suspend fun ProducerScope<UserProfile?>.awaitProfileClose() {
    trySend(null)
    close()
    awaitClose { }
}
