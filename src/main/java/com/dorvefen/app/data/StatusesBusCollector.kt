/*
 * Turns update-bus keys into status emissions. For "chats", "users" or "statuses", it sets
 * hasEmitted and sends the recent stored statuses, passed through filterLocalStatuses, to the
 * producer. Any other key is ignored.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.StatusStory
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class StatusesBusCollector(
    private val hasEmitted: Ref.BooleanRef,
    private val callbackScope: ProducerScope<List<StatusStory>>,
    private val repository: DorvefenRepository,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        when (value) {
            "chats" -> {
                hasEmitted.element = true
                // trySend does not suspend; if the channel cannot take the list, this update is
                // not delivered.
                callbackScope.trySend(repository.filterLocalStatuses(repository.localStore.getRecentStatuses()))
            }

            "users" -> {
                hasEmitted.element = true
                callbackScope.trySend(repository.filterLocalStatuses(repository.localStore.getRecentStatuses()))
            }

            "statuses" -> {
                hasEmitted.element = true
                callbackScope.trySend(repository.filterLocalStatuses(repository.localStore.getRecentStatuses()))
            }
        }
    }
}
