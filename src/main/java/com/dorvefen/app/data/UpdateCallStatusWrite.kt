/*
 * Merges statusMap into the call document, overwriting only those keys and keeping its other
 * fields, and suspends until the write completes.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

class UpdateCallStatusWrite(
    private val callDocRef: DocumentReference,
    private val statusMap: Map<String, Comparable<*>>
) {
    suspend operator fun invoke() = callDocRef.set(statusMap, SetOptions.merge()).await()
}
