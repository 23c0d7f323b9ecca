/*
 * Fetches at most 30 chats whose participantIds array contains uid and returns the snapshot. Any
 * further matching chats are not read.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.tasks.await

class SyncChatsSnapshotFetch(
    private val repository: DorvefenRepository,
    private val uid: String
) {
    suspend operator fun invoke(): QuerySnapshot = repository.firestore.collection("chats")
        .whereArrayContains("participantIds", uid)
        .limit(30)
        .get()
        .await()
}
