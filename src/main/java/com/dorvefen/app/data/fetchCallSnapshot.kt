/*
 * Reads a call document once, suspending until the read finishes; failures surface as exceptions
 * from await.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.tasks.await

suspend fun fetchCallSnapshot(callRef: DocumentReference): DocumentSnapshot {
    return callRef.get().await()
}
