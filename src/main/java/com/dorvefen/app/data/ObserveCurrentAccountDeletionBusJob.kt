/*
 * Subscribes a collector bound to one user to the repository's shared localUpdateBus; invoke
 * suspends while collection runs, passing the flag and scope through unchanged.
 */
package com.dorvefen.app.data

import kotlinx.coroutines.channels.ProducerScope
import kotlin.jvm.internal.Ref

internal class ObserveCurrentAccountDeletionBusJob(
    private val userId: String,
    private val emittedDeleted: Ref.BooleanRef,
    private val scope: ProducerScope<Boolean>,
) {
    suspend operator fun invoke() {
        DorvefenRepository.localUpdateBus.collect(
            ObserveCurrentAccountDeletionBusCollector(userId, emittedDeleted, scope),
        )
    }
}
