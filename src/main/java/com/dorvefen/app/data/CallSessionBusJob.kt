package com.dorvefen.app.data

import com.dorvefen.app.model.CallSession
import kotlinx.coroutines.channels.ProducerScope

// ── Helpers ───────────────────────────────────────────────────────────────────

/**
 * Collects [localUpdateBus] emissions for the given call and hands them to a
 * [CallSessionBusCollector] bound to this producer.
 */
internal suspend fun ProducerScope<CallSession?>.collectCallSessionUpdates(
    repository: DorvefenRepository,
    callId: String,
) {
    // Passes this producer as the scope, so the collector sends call-session updates straight into
    // it.
    DorvefenRepository.localUpdateBus.collect(
        CallSessionBusCollector(
            repository = repository,
            callId = callId,
            scope = this,
        ),
    )
}
