package com.dorvefen.app.data

import com.google.firebase.firestore.DocumentReference
import com.dorvefen.app.model.Chat
import kotlinx.coroutines.tasks.await

/** Creates the remote chat document without its messages. */
private suspend fun DorvefenRepository.saveNewChatRemoteCopy(
    newChatRef: DocumentReference,
    newChat: Chat
): Boolean {
    // Chat holds no messages field, so the whole chat is written; set replaces the document.
    newChatRef.set(newChat).await()
    return true
}
