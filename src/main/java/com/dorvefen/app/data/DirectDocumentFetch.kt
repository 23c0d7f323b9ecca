/*
 * Reads the document from Firestore's default source, which can fall back to the cache, and await
 * rethrows failures.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.tasks.await

internal suspend fun fetchDirectDocument(directRef: DocumentReference): DocumentSnapshot {
    return directRef.get().await()
}
