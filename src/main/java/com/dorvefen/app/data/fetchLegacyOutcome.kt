/*
 * Fetches the user_credentials document with the given key through fetchAuthDocument.
 */
package com.dorvefen.app.data

internal suspend fun DorvefenRepository.fetchLegacyOutcome(docKey: String) =
    fetchAuthDocument(firestore.collection("user_credentials").document(docKey), 3000L, false, false)
