package com.dorvefen.app.data

import com.google.firebase.firestore.DocumentReference
import com.dorvefen.app.model.Chat
import kotlinx.coroutines.tasks.await

/** Creates the remote chat document without its messages. */
private suspend fun DorvefenRepository.saveNewChatRemoteCopy(
    newChatRef: DocumentReference,
    newChat: Chat
): Boolean {
    // Empty messages overwrite any stored ones, since set replaces the whole document.
    newChatRef.set(
        newChat.copy(
            messages = emptyMap()
        )
    ).await()
    return true
}
