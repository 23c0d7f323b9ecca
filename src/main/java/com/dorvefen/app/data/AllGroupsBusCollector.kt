/*
 * On each "chats" key from the update bus, AllGroupsFlow emits merged groups into the producer
 * channel, and other keys are ignored.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.Chat
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

internal class AllGroupsBusCollector(
    private val repository: DorvefenRepository,
    private val lastServerGroups: Ref.ObjectRef<List<Chat>>,
    private val scope: ProducerScope<List<Chat>>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (value == "chats") {
            AllGroupsFlow.emitMergedGroups(repository, lastServerGroups, scope)
        }
    }
}
