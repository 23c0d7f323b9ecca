/*
 * Watches string events for one user's deletion marker and, on a match, has the shared helper
 * signal deletion through the producer scope.
 */
package com.dorvefen.app.data

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class ObserveCurrentAccountDeletionBusCollector(
    private val userId: String,
    private val emittedDeleted: Ref.BooleanRef,
    private val scope: ProducerScope<Boolean>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Only an exact match counts: for userId "u1" the value must be "account_deleted_u1".
        if (value == "account_deleted_$userId") {
            ObserveCurrentAccountDeletionFlowHelper.instance.triggerDeleted(emittedDeleted, scope)
        }
    }
}
