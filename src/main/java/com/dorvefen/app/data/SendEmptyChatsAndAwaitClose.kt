/*
 * Ends a chat flow with a single empty result: one empty list is sent, then the channel is closed.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.Chat
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

internal suspend fun ProducerScope<List<Chat>>.sendEmptyChatsAndAwaitClose() {
    trySend(emptyList())
    close()
    awaitClose { }
}
