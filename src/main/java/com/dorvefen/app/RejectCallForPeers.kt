/*
 * Marks one call in a chat as rejected through the repository, passing the given peer list on
 * unchanged.
 */
package com.dorvefen.app

import com.dorvefen.app.data.DorvefenRepository

import kotlinx.coroutines.CoroutineScope

class RejectCallForPeers(
    private val repository: DorvefenRepository,
    private val chatId: String,
    private val callId: String,
    private val peers: List<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.updateCallStatus(chatId, callId, "rejected", peers)
    }
}
