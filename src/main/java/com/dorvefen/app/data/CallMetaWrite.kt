package com.dorvefen.app.data

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

// Merges the call metadata into the call document.
internal class CallMetaWrite(
    private val callRef: DocumentReference,
    private val callMetaMap: Map<String, Any?>
) {
    suspend fun run() {
        // Merge leaves fields not in the map unchanged and creates the document if missing.
        callRef.set(callMetaMap, SetOptions.merge()).await()
    }
}
