/*
 * Fetches a document from the Firestore server only, never the cache, so the awaited call throws
 * when offline.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Source
import kotlinx.coroutines.tasks.await

internal suspend fun fetchAuthDocument(ref: DocumentReference): DocumentSnapshot {
    return ref.get(Source.SERVER).await()
}
