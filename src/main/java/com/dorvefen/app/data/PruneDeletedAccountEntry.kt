/*
 * Removes a saved account from local caches when the backend shows it is gone. It first looks for
 * a marker in deleted_accounts, then for a missing users document. Each lookup is capped at three
 * seconds, and a timeout counts as no answer, so the entry is kept. The shared flag is set only
 * when a purge happens.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.SavedAccountEntry
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref

internal class PruneDeletedAccountEntry(
    private val repository: DorvefenRepository,
    private val entry: SavedAccountEntry,
    private val prunedAny: Ref.BooleanRef
) {
    suspend operator fun invoke() {
        try {
            // Fast path: account intentionally deleted
            val delDoc = withTimeoutOrNull(3_000) {
                PruneDeletedDelDoc(repository, entry).invoke()
            }
            // A timeout yields null, which fails this check and falls through to the users lookup.
            if (delDoc?.exists() == true) {
                repository.purgeUserFromLocalCaches(
                    entry.uid,
                    entry.email,
                    DorvefenRepository.canonicalEmailKey(entry.email),
                    entry.username
                )
                prunedAny.element = true
                return
            }

            // Fallback (only safe if we know the account is missing)
            val userDoc = withTimeoutOrNull(3_000) {
                PruneDeletedUserDoc(repository, entry).invoke()
            }

            // Purges only on a confirmed server answer; a timeout (null) or a miss served from
            // cache keeps the entry.
            if (userDoc != null && !userDoc.exists() && !userDoc.metadata.isFromCache) {
                repository.purgeUserFromLocalCaches(
                    entry.uid,
                    entry.email,
                    DorvefenRepository.canonicalEmailKey(entry.email),
                    entry.username
                )
                prunedAny.element = true
            }
        } catch (e: Exception) {
            if (DorvefenRepository.isQuotaException(e)) DorvefenRepository.activateQuotaShield(repository.context, e)
            // Other pruning failures are ignored.
        }
    }
}
