/*
 * Fetches up to ten messages of one chat whose status is still "sent", suspending until Firestore
 * returns the snapshot.
 */
package com.dorvefen.app.data

import kotlinx.coroutines.tasks.await

internal class MarkMessagesAsDeliveredSnap(
    private val repository: DorvefenRepository,
    private val chatId: String,
) {
    suspend operator fun invoke() = repository.firestore.collection("chats").document(chatId).collection("messages")
        .whereEqualTo("status", "sent")
        .limit(10)
        .get()
        .await()
}
