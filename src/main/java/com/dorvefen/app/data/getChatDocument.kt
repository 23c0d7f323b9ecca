/*
 * Loads a chat document once by its id under the top-level chats collection, suspending until the
 * read finishes and rethrowing any failure.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.tasks.await

suspend fun getChatDocument(repository: DorvefenRepository,safeChatId: String): DocumentSnapshot {
    return repository.firestore.collection("chats").document(safeChatId).get().await()
}

private suspend fun DorvefenRepository.getChatDocument(chatRef: DocumentReference): DocumentSnapshot {
    return chatRef.get().await()
}
