/*
 * Overwrites the document with the chat through a set without merge, suspending until the write
 * completes.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.DocumentReference
import com.dorvefen.app.model.Chat
import kotlinx.coroutines.tasks.await

internal suspend fun setDirectChat(directRef: DocumentReference, newChat: Chat) {
    directRef.set(newChat).await()
}
