/*
 * Sends one empty comment list into the producer scope and then closes it, so a collector sees a
 * single empty value followed by completion.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.InstaComment
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

@Suppress("unused", "FunctionName")
internal class InstaCommentsEmptyFlowBlock(
    private val scope: ProducerScope<List<InstaComment>>
) {
    suspend fun run() {
        scope.trySend(emptyList())
        scope.close()
        scope.awaitClose { }
    }
}
