/*
 * Saves an approved desktop link session, then marks it as the user's active desktop. Both writes
 * merge, so fields not given here stay untouched.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.SetOptions
import com.dorvefen.app.model.DesktopLinkSession
import kotlinx.coroutines.tasks.await

internal suspend fun DorvefenRepository.approveDesktopLinkSessionWrite(
    sessRef: DocumentReference,
    updatedSession: DesktopLinkSession,
    myUid: String,
    cleanId: String,
    resolvedDesktopName: String,
    nowMs: Long
) {
    // Best-effort: a failed session write skips the user update.
    try {
        sessRef.set(updatedSession, SetOptions.merge()).await()
        // Stores cleanId, the resolved name and nowMs on the user document. A failure here is also
        // swallowed, which leaves the session saved without this user pointer.
        firestore.collection("users").document(myUid)
            .set(
                mapOf(
                    "activeDesktopSessionId" to cleanId,
                    "activeDesktopName" to resolvedDesktopName,
                    "activeDesktopUpdatedAtMs" to nowMs
                ),
                SetOptions.merge()
            )
            .await()
    } catch (_: Exception) {
    }
}
