/*
 * Scrolls the chat list to the selected search match while chat search is open.
 */
package com.dorvefen.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.dorvefen.app.model.Message

import java.util.concurrent.CancellationException

internal suspend fun scrollToSearchMatch(searchMatches: List<String>, msgIdToListIndex: Map<String, Int>, timelineEntries: List<Pair<String, Message>>, listState: LazyListState, isChatSearchOpenDelegate: MutableState<Boolean>, activeSearchMatchPosDelegate: MutableIntState) {
    if (isChatSearchOpenDelegate.value && searchMatches.isNotEmpty()) {
        // Clamps a stale index and writes it back so the selection stays valid. For example, index
        // 5 with three matches becomes 2.
        val pos = activeSearchMatchPosDelegate.intValue.coerceIn(0, searchMatches.lastIndex)
        if (pos != activeSearchMatchPosDelegate.intValue) activeSearchMatchPosDelegate.intValue = pos
        val matchMsgId = searchMatches[pos]
        // A match with no list position is skipped without scrolling.
        val listIdx = msgIdToListIndex[matchMsgId] ?: return
        if (listIdx in timelineEntries.indices) {
            try {
                listState.animateScrollToItem(listIdx, scrollOffset = 0)
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation still propagates instead of being swallowed
                // by the generic catch below.
                throw e
            } catch (e: Exception) {
                // Scroll failures are ignored; the search result stays selected
            }
        }
    }
}
