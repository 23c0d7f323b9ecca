/*
 * Wires the chat-refresh collector for one uid onto the shared local update bus.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.Chat
import kotlinx.coroutines.channels.ProducerScope

internal suspend fun DorvefenRepository.collectChatsBus(uid: String, scope: ProducerScope<List<Chat>>) {
    DorvefenRepository.localUpdateBus.collect(ChatsUpdateCollector(this, uid, scope))
}
