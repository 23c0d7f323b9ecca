/*
 * Toggles one emoji reaction on a message through the repository, keyed by the chat id and message
 * id.
 */
package com.dorvefen.app.ui

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Message

suspend fun toggleMessageReaction(
    repository: DorvefenRepository,
    chatId: String,
    message: Message,
    emoji: String,
) {
    repository.toggleMessageReaction(chatId, message.id, emoji)
}
