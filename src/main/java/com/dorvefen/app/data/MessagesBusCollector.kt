/*
 * Reacts only to the bus key "msg_" plus this chat id. It reloads up to 80 local messages and
 * caches them for that chat. The filtered list is sent onward.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.Message
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

@Suppress("unused", "FunctionName")
internal class MessagesBusCollector(
    private val cid: String,
    private val repository: DorvefenRepository,
    private val scope: ProducerScope<List<Message>>,
    private val filterHidden: (List<Message>) -> List<Message>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (value == "msg_$cid") {
            val local = repository.localStore.getMessages(cid, 80)
            // The cache keeps the unfiltered list; hidden messages are removed only from what is
            // sent.
            repository.core.inMemoryMessagesByChat[cid] = local
            scope.trySend(filterHidden(local))
        }
    }
}
