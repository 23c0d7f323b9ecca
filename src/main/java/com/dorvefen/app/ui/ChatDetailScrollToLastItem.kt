/*
 * Animates a lazy list to its last timeline entry, ignoring any failure.
 */
package com.dorvefen.app.ui

import androidx.compose.foundation.lazy.LazyListState

import com.dorvefen.app.model.Message

import kotlin.Pair

internal suspend fun chatDetailScrollToLastItem(
    listState: LazyListState,
    timelineEntries: List<Pair<String, Message>>,
) {
    try {
        // An empty list gives lastIndex -1; any exception is caught here.
        listState.animateScrollToItem(timelineEntries.lastIndex)
    } catch (_: Exception) {
    }
}
