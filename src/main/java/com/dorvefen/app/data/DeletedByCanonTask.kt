/*
 * Looks up at most ten deleted_accounts records whose canonicalEmail matches the given canonical
 * e-mail, through the repository's auth query fetch with a 3.5 second timeout.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.QuerySnapshot

internal class DeletedByCanonTask(
    private val repository: DorvefenRepository,
    private val canonEmail: String
) {
    suspend fun execute(): DorvefenRepository.AuthFetchOutcome<QuerySnapshot> {
    val tombQuery = repository.firestore.collection("deleted_accounts")
        .whereEqualTo("canonicalEmail", canonEmail)
        .limit(10L)
    return repository.fetchAuthQuery(tombQuery, timeoutMs = 3500L, allowCacheShortcut = true, admitShortCircuitInBackoff = false)
    }
}
