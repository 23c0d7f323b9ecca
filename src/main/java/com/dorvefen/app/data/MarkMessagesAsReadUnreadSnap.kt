/*
 * Fetches up to 25 messages of one chat whose status is either "sent" or "delivered", suspending
 * until the Firestore query returns.
 */
package com.dorvefen.app.data

import kotlinx.coroutines.tasks.await

internal class MarkMessagesAsReadUnreadSnap(
    private val repository: DorvefenRepository,
    private val chatId: String,
) {
    suspend operator fun invoke() = repository.firestore.collection("chats").document(chatId).collection("messages")
        .whereIn("status", listOf("sent", "delivered"))
        .limit(25)
        .get()
        .await()
}
