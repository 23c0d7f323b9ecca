/*
 * Fetches the deleted_accounts document keyed by the uid held in the shared reference, which is
 * read only when execute runs.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.DocumentSnapshot
import kotlin.jvm.internal.Ref

internal class DeletedSelfTask(
    private val firebaseUid: Ref.ObjectRef<String?>,
    private val repository: DorvefenRepository
) {
    suspend fun execute(): DorvefenRepository.AuthFetchOutcome<DocumentSnapshot>? {
    // A null or blank uid returns null instead of an outcome, so callers must treat null as no
    // lookup made.
    val u = firebaseUid.element?.takeIf { it.isNotBlank() } ?: return null
    return repository.fetchAuthDocument(
        repository.firestore.collection("deleted_accounts").document(u),
        timeoutMs = 3000L,
        allowCacheShortcut = true,
        admitShortCircuitInBackoff = false
    )
    }
}
