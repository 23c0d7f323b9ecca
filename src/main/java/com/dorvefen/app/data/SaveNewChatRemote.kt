package com.dorvefen.app.data

import com.google.firebase.firestore.DocumentReference
import com.dorvefen.app.model.Chat
import kotlinx.coroutines.tasks.await

/** Creates the remote chat document with the full chat. */
internal suspend fun DorvefenRepository.saveNewChatRemote(
    newChatRef: DocumentReference,
    newChat: Chat
): Boolean {
    // Replaces any existing document; a failed write throws from await rather than returning
    // false.
    newChatRef.set(newChat).await()
    return true
}
