package com.dorvefen.app.data

import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

/**
 * Merges [fields] into the user's document in `users`.
 *
 * When [isBanned] is true and [remoteDesktopId] is not blank, the matching `desktop_link_sessions`
 * document is first marked as unlinked; a failure of that write is ignored.
 */
internal suspend fun DorvefenRepository.saveBanState(
    isBanned: Boolean,
    remoteDesktopId: String,
    userId: String,
    fields: Map<String, Comparable<*>>,
): Boolean {
    if (isBanned && remoteDesktopId.isNotBlank()) {
        try {
            // Runs before the user write; an unlink failure is swallowed so the ban is still
            // saved.
            firestore.collection("desktop_link_sessions").document(remoteDesktopId).set(
                mapOf(
                    "status" to "unlinked",
                    "lastActiveMs" to System.currentTimeMillis(),
                ),
                SetOptions.merge(),
            ).await()
        } catch (e: Exception) {
        }
    }
    // A failure here throws instead of returning false, so callers only ever see true.
    firestore.collection("users").document(userId).set(
        fields,
        SetOptions.merge(),
    ).await()
    return true
}
