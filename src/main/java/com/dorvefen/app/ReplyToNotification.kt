/*
 * Sends a reply into the notification's chat under the current user's display name, falling back
 * to "User" when there is no user or the name is empty.
 */
package com.dorvefen.app

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.NotificationItem

import kotlinx.coroutines.CoroutineScope

class ReplyToNotification(
    private val repository: DorvefenRepository,
    private val notif: NotificationItem,
    private val textToSend: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val name = repository.currentUser?.displayName?.takeIf { it.isNotEmpty() } ?: "User"
        repository.sendMessage(notif.chatId, textToSend, name)
    }
}
