/*
 * Reads the `user_credentials` document named by canonDocKey, leaving the fetch and its outcome
 * wrapping to fetchAuthDocument.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.DocumentSnapshot

internal suspend fun DorvefenRepository.fetchCredentialOutcome(canonDocKey: String): DorvefenRepository.AuthFetchOutcome<DocumentSnapshot> {
    val doc = firestore.collection("user_credentials").document(canonDocKey)
    return fetchAuthDocument(doc, 3500L, false, true)
}
