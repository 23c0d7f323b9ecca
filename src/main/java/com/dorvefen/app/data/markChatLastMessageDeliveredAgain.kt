package com.dorvefen.app.data

import com.google.firebase.firestore.DocumentReference
import kotlinx.coroutines.tasks.await

internal suspend fun DorvefenRepository.markChatLastMessageDeliveredAgain(chatRef: DocumentReference): Void? {
    // Writes the same single field as markChatLastMessageDelivered; repeating it leaves the value
    // unchanged.
    return chatRef.update("lastMessageStatus", "delivered").await()
}
