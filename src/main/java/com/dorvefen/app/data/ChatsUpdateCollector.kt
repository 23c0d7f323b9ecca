/*
 * Reloads a user's chats from the local store when a chat-related bus key arrives, then caches the
 * normalized, sorted list in memory and sends it on.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.Chat
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

internal class ChatsUpdateCollector(
    private val repository: DorvefenRepository,
    private val uid: String,
    private val scope: ProducerScope<List<Chat>>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Accepts the bare "chats" key and any key like "chat_42".
        if (value == "chats" || value.startsWith("chat_")) {
            val updated = repository.normalizeAndSortChats(repository.localStore.getAllChats(uid))
            repository.core.inMemoryChatsByUid[uid] = updated
            scope.trySend(updated)
        }
    }
}
