/*
 * Fetches chats in concurrent batches, finishing each batch before the next; each non-empty result
 * replaces that chat's local messages and emits a bus event.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.Query
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.toMessageCompat
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await

// On login, pulls the most recent messages of every given chat into the local store.
// Runs four chats at a time, each fetch with a short timeout; returns the number of messages stored.
internal class HistoryHydrator(
    private val chatsToHydrate: List<Chat>,
    private val repository: DorvefenRepository
) {
    suspend fun hydrate(): Int = coroutineScope {
        var total = 0
        // Example: ten chats run as batches of 4, 4 and 2, so each batch takes as long as its
        // slowest fetch.
        chatsToHydrate.chunked(4).forEach { batch ->
            val results = batch.map { chat ->
                async {
                    val cid = chat.id.ifEmpty { chat.chatId }
                    // A chat with neither id nor chatId is skipped and counts as 0.
                    if (cid.isEmpty()) return@async 0
                    try {
                        // On timeout this yields null, so the chat counts as 0 instead of failing
                        // the batch.
                        val msgSnap = withTimeoutOrNull(4500) {
                            repository.firestore.collection("chats").document(cid).collection("messages")
                                .orderBy("timestamp", Query.Direction.DESCENDING)
                                .limit(35)
                                .get()
                                .await()
                        }
                        // The query takes the newest 35; reversing makes them oldest-first, and
                        // documents toMessageCompat rejects are dropped.
                        val msgs = msgSnap?.documents
                            ?.mapNotNull { it.toMessageCompat() }
                            ?.reversed()
                            .orEmpty()
                        // An empty or timed-out fetch leaves the chat's existing local messages
                        // untouched.
                        if (msgs.isNotEmpty()) {
                            repository.localStore.replaceMessagesForChat(cid, msgs)
                            DorvefenRepository.localUpdateBus.tryEmit("msg_$cid")
                        }
                        msgs.size
                    } catch (_: Exception) {
                        0
                    }
                }
            }
            total += results.awaitAll().sum()
        }
        total
    }
}
