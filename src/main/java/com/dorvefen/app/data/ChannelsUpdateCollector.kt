package com.dorvefen.app.data

import com.dorvefen.app.model.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/** FlowCollector for the "channels" key: re-emits the full channel list from the local store. */
internal class ChannelsUpdateCollector(
    private val hasEmitted: Ref.BooleanRef,
    private val scope: ProducerScope<List<Channel>>,
    private val repository: DorvefenRepository,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (value == "channels") {
            // Set even when trySend drops the list, since it records that a send was attempted.
            hasEmitted.element = true
            scope.trySend(repository.localStore.getAllChannels())
        }
    }
}
