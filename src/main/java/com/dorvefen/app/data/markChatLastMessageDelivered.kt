/*
 * Sets the chat's lastMessageStatus to delivered and suspends until Firestore completes the write.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.DocumentReference
import kotlinx.coroutines.tasks.await

internal suspend fun DorvefenRepository.markChatLastMessageDelivered(chatRef: DocumentReference): Void? {
    // update, unlike set, fails if the chat document does not exist.
    return chatRef.update("lastMessageStatus", "delivered").await()
}
