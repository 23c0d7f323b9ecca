/*
 * Refreshes a call history channel from the local update bus: each "calls" tag reloads this user's
 * calls from the local store and offers the newest 50 to the producer scope.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.CallSession
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

class CallHistoryBusCollector(
    private val repository: DorvefenRepository,
    private val myUid: String,
    private val hasEmitted: Ref.BooleanRef,
    private val scope: ProducerScope<List<CallSession>>
) : FlowCollector<String> {
    override suspend fun emit(tag: String) {
        if (tag == "calls") {
            val list = repository.localStore.getAllCalls(myUid)
                .sortedByDescending { session ->
                    session.timestamp.seconds
                }
                .take(50)
            // Set before sending so the shared flag shows a bus list went out; trySend never
            // suspends and fails instead if the channel cannot take the list.
            hasEmitted.element = true
            scope.trySend(list)
        }
    }
}
