/*
 * Emits one snapshot of up to 80 stored messages for the chat, or an empty list when the chat id
 * is empty, then closes the channel to end the flow.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.Message
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

@Suppress("unused", "FunctionName")
internal class MessagesEmptyFlowBlock(
    private val chatId: String,
    private val repository: DorvefenRepository,
    private val scope: ProducerScope<List<Message>>
) {
    suspend fun run() {
        scope.trySend(if (chatId.isNotEmpty()) repository.localStore.getMessages(chatId, 80) else emptyList())
        scope.close()
        scope.awaitClose { }
    }
}
