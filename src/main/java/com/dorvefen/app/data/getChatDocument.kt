package com.dorvefen.app.data

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.tasks.await

/**
 * A missing chat yields a snapshot whose exists() is false, not an exception.
 */
suspend fun getChatDocument(repository: DorvefenRepository,safeChatId: String): DocumentSnapshot {
    return repository.firestore.collection("chats").document(safeChatId).get().await()
}
