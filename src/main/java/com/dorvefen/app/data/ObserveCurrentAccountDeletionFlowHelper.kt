package com.dorvefen.app.data

import kotlinx.coroutines.channels.ProducerScope
import kotlin.jvm.internal.Ref

/**
 * Sends the own-account "deleted" signal once per flow, whichever source (the bus, the
 * tombstone listener) reports it first.
 */
internal class ObserveCurrentAccountDeletionFlowHelper private constructor() {
    fun triggerDeleted(emittedDeleted: Ref.BooleanRef, scope: ProducerScope<Boolean>) {
        synchronized(emittedDeleted) {
            if (emittedDeleted.element) return
            emittedDeleted.element = true
        }
        scope.trySend(true)
    }

    companion object {
        val instance = ObserveCurrentAccountDeletionFlowHelper()
    }
}
