/*
 * Sends one empty list, closes the channel, then suspends in awaitClose until the producer
 * finishes.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.ChannelPost
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

internal suspend fun ProducerScope<List<ChannelPost>>.emitEmptyAndAwaitClose() {
    trySend(emptyList())
    close()
    awaitClose { }
}
