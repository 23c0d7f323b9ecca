/*
 * Fetches the deleted_accounts document keyed by the entry's uid and suspends until Firestore
 * returns it; a failed fetch surfaces as an exception from await.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.DocumentSnapshot
import com.dorvefen.app.model.SavedAccountEntry
import kotlinx.coroutines.tasks.await

internal class PruneDeletedDelDoc(
    private val repository: DorvefenRepository,
    private val entry: SavedAccountEntry
) {
    suspend operator fun invoke(): DocumentSnapshot {
        return repository.firestore.collection("deleted_accounts").document(entry.uid).get().await()
    }
}
