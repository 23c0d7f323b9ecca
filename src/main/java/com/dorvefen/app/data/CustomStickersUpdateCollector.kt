/*
 * Pushes the full custom sticker list from the local store to the producer whenever the bus emits
 * "custom_stickers".
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.CustomSticker
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

internal class CustomStickersUpdateCollector(
    private val scope: ProducerScope<List<CustomSticker>>,
    private val repository: DorvefenRepository,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (value == "custom_stickers") {
            // trySend does not suspend, so if the channel is full or closed this list is dropped.
            scope.trySend(repository.localStore.getCustomStickers())
        }
    }
}
