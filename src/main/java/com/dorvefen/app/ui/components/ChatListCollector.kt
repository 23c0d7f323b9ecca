/*
 * Pushes each chat list that a flow emits into a Compose state, replacing the old list so readers
 * recompose.
 */
package com.dorvefen.app.ui.components

import androidx.compose.runtime.MutableState
import com.dorvefen.app.model.Chat
import kotlinx.coroutines.flow.FlowCollector

internal class ChatListCollector(
    private val chats: MutableState<List<Chat>>
) : FlowCollector<List<Chat>> {
    override suspend fun emit(value: List<Chat>) {
        chats.value = value
    }
}
