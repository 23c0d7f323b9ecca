/*
 * Suspending action that animates feedListState back to item 0, returning once the scroll
 * animation finishes.
 */
package com.dorvefen.app.ui.insta

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

class ScrollFeedToTop(private val feedListState: LazyListState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        feedListState.animateScrollToItem(0)
    }
}
