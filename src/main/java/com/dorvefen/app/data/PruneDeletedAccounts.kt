/*
 * Checks at most the first five saved accounts, each in its own IO coroutine, and suspends until
 * all of them finish. Every check writes the same shared flag and only ever sets it to true.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.SavedAccountEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlin.jvm.internal.Ref

internal class PruneDeletedAccounts(
    private val saved: List<SavedAccountEntry>,
    private val repository: DorvefenRepository,
    private val prunedAny: Ref.BooleanRef
) {
    suspend operator fun invoke(scope: CoroutineScope) = saved.take(5).map { entry ->
        scope.async(Dispatchers.IO) {
            PruneDeletedAccountEntry(repository, entry, prunedAny).invoke()
        }
    }.awaitAll()
}
