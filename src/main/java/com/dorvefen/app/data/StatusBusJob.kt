/*
 * Collects the shared update bus until cancelled, passing each tag to a StatusesBusCollector that
 * shares this producer and the emitted flag.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.StatusStory
import kotlinx.coroutines.channels.ProducerScope
import kotlin.jvm.internal.Ref

internal suspend fun ProducerScope<List<StatusStory>>.collectStatusUpdates(
    hasEmitted: Ref.BooleanRef,
    repository: DorvefenRepository
) {
    DorvefenRepository.localUpdateBus.collect(StatusesBusCollector(hasEmitted, this, repository))
}
