/*
 * Fetches one message document from Firestore, suspending until the read finishes.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.DocumentReference
import kotlinx.coroutines.tasks.await

internal class MarkMessageAsDeliveredDoc(private val msgRef: DocumentReference) {
    suspend operator fun invoke() = msgRef.get().await()
}
