/*
 * Sends the locally stored channels to the producer on each bus key.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.Channel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope

private suspend fun ProducerScope<List<Channel>>.collectChannelsBus(
    hasEmitted: Ref.BooleanRef,
    repository: DorvefenRepository,
) {
    DorvefenRepository.localUpdateBus.collect {
        // Keys that arrive before the caller sets the flag are dropped, not queued.
        if (!hasEmitted.element) return@collect
        trySend(repository.getLocalChannels())
    }
}
