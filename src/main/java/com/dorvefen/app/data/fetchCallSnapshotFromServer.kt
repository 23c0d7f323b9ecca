/*
 * Reads a call document with Source.SERVER so the result skips the local cache.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Source
import kotlinx.coroutines.tasks.await

suspend fun fetchCallSnapshotFromServer(callRef: DocumentReference): DocumentSnapshot {
    // Fails rather than falling back to cached data when the server is unreachable.
    return callRef.get(Source.SERVER).await()
}
