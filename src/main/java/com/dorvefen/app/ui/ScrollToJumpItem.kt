/*
 * Animates a lazy list to one item index, swallowing any exception except cancellation.
 */
package com.dorvefen.app.ui

internal class ScrollToJumpItem(
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val jumpIdx: Int,
) {
    suspend fun run() {
        try {
            listState.animateScrollToItem(jumpIdx)
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Rethrown so that the coroutine still cancels.
            throw e
        } catch (_: Exception) { }
    }
}
