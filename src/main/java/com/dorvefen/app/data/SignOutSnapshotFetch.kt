/*
 * Reads the users document for prevUid once through the repository's Firestore instance and
 * returns the snapshot when the get completes.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.tasks.await

class SignOutSnapshotFetch(
    private val repository: DorvefenRepository,
    private val prevUid: String
) {
    suspend operator fun invoke(): DocumentSnapshot = repository.firestore.collection("users").document(prevUid).get().await()
}
