/*
 * Runs an InstaPostsBusCollector over the repository's shared local update bus. It passes along
 * the shared emitted flag and scope, and run suspends until the collection ends or is cancelled.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.InstaPost
import kotlinx.coroutines.channels.ProducerScope
import kotlin.jvm.internal.Ref

@Suppress("unused", "FunctionName")
internal class InstaPostsBusJobBlock(
    private val hasEmitted: Ref.BooleanRef,
    private val scope: ProducerScope<List<InstaPost>>,
    private val repository: DorvefenRepository
) {
    suspend fun run() {
        DorvefenRepository.localUpdateBus
            .collect(InstaPostsBusCollector(hasEmitted, scope, repository))
    }
}
