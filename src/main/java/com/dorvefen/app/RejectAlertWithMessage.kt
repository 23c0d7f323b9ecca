/*
 * Declines an incoming call alert by first sending a text message to its chat, then marking the
 * call rejected for the alert's sender.
 */
package com.dorvefen.app

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.NotificationItem

import kotlinx.coroutines.CoroutineScope

class RejectAlertWithMessage(
    private val repository: DorvefenRepository,
    private val alert: NotificationItem,
    private val msg: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val myName = repository.currentUser?.displayName?.takeIf { it.isNotEmpty() } ?: "User"
        // An empty sender id gives an empty peer list instead of a list holding a blank entry.
        val peers = listOfNotNull(alert.senderId.takeIf { it.isNotEmpty() })
        repository.sendMessage(alert.chatId, msg, myName)
        repository.updateCallStatus(alert.chatId, alert.callId, "rejected", peers)
    }
}
