/*
 * Fetches the users document keyed by the entry's uid and suspends until it arrives; the caller
 * inspects whether it exists and whether it came from cache.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.DocumentSnapshot
import com.dorvefen.app.model.SavedAccountEntry
import kotlinx.coroutines.tasks.await

internal class PruneDeletedUserDoc(
    private val repository: DorvefenRepository,
    private val entry: SavedAccountEntry
) {
    suspend operator fun invoke(): DocumentSnapshot {
        return repository.firestore.collection("users").document(entry.uid).get().await()
    }
}
