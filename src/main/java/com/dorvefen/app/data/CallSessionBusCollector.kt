/*
 * Watches the bus for "calls" tags and looks through all locally stored calls for the one with
 * this call id, pushing it into the producer channel.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.CallSession
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

class CallSessionBusCollector(
    private val repository: DorvefenRepository,
    private val callId: String,
    private val scope: ProducerScope<CallSession?>
) : FlowCollector<String> {
    override suspend fun emit(tag: String) {
        if (tag == "calls") {
            val call = repository.localStore.getAllCalls()
                .firstOrNull { session ->
                    session.callId == callId
                }
            // When no stored call has this id nothing is sent, so the channel never gets null even
            // though its type allows it.
            if (call != null) {
                scope.trySend(call)
            }
        }
    }
}
