/*
 * Merges call metadata into the call document, keeping existing fields absent from the map.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

suspend fun writeCallMeta(callRef: DocumentReference,callMetaMap: Map<String, Any>): Boolean {
    callRef.set(callMetaMap, SetOptions.merge()).await()
    // Reaching here means the write succeeded, because failures throw from await.
    return true
}
