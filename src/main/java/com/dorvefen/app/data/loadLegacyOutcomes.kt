/*
 * Fetches a legacy outcome for every fallback key concurrently and returns the results in key
 * order.
 */
package com.dorvefen.app.data

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

private suspend fun DorvefenRepository.loadLegacyOutcomes(fallbackKeys: List<String>) =
    coroutineScope {
        // If any fetch throws, awaitAll rethrows and coroutineScope cancels the rest; an empty
        // list yields an empty result.
        fallbackKeys
            .map { key -> async { fetchLegacyOutcome(key) } }
            .awaitAll()
    }
