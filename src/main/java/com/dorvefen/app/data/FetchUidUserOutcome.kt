/*
 * Fetches the `users` document for a Firebase uid through fetchAuthDocument.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.DocumentSnapshot

internal suspend fun DorvefenRepository.fetchUidUserOutcome(firebaseUid: String?): DorvefenRepository.AuthFetchOutcome<DocumentSnapshot>? {
    // A null or blank uid returns null before any Firestore access.
    val uid = firebaseUid?.takeIf { it.isNotBlank() } ?: return null
    val doc = firestore.collection("users").document(uid)
    return fetchAuthDocument(doc, 3500L, false, true)
}
