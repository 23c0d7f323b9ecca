/*
 * Applies the caller's field map to one message document and waits for the write.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.DocumentReference
import kotlinx.coroutines.tasks.await

internal suspend fun DorvefenRepository.updateMessageFields(
    msgRef: DocumentReference,
    upd: Map<String, Any>,
): Void? {
    // Keys may be dotted field paths, and the document must already exist.
    return msgRef.update(upd).await()
}
