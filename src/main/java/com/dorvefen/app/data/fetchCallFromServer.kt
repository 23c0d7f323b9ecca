package com.dorvefen.app.data

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Source
import kotlinx.coroutines.tasks.await

/**
 * Source.SERVER never answers from cache; when offline, the await throws instead.
 */
suspend fun fetchCallFromServer(callRef: DocumentReference): DocumentSnapshot {
    return callRef.get(Source.SERVER).await()
}
