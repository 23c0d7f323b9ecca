/*
 * Reads the given call document once from Firestore and suspends until the get finishes, returning
 * its snapshot.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.tasks.await

class CallDocFetch(
    private val callDocRef: DocumentReference
) {
    suspend operator fun invoke(): DocumentSnapshot = callDocRef.get().await()
}
