/*
 * Runs a MessagesBusCollector for one chat over the repository's shared local update bus. run
 * suspends until that collection ends or is cancelled.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.Message
import kotlinx.coroutines.channels.ProducerScope

@Suppress("unused", "FunctionName")
private class MessagesBusJobBlock(
    private val cid: String,
    private val repository: DorvefenRepository,
    private val scope: ProducerScope<List<Message>>,
    private val filterHidden: (List<Message>) -> List<Message>
) {
    suspend fun run() {
        DorvefenRepository.localUpdateBus
            .collect(MessagesBusCollector(cid, repository, scope, filterHidden))
    }
}
