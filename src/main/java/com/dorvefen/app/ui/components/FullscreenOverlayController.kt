/*
 * Keeps an observable, ordered list of fullscreen overlays keyed by id, so Compose readers of
 * entries recompose when overlays are added, replaced or removed.
 */
package com.dorvefen.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf

class FullscreenOverlayController {
    val entries = mutableStateListOf<FullscreenOverlayEntry>()

    fun put(
        id: String,
        onDismiss: () -> Unit,
        content: @Composable () -> Unit,
    ) {
        val idx = entries.indexOfFirst { it.id == id }
        val next =
            FullscreenOverlayEntry(
                id = id,
                onDismiss = onDismiss,
                content = content,
            )
        // An existing id is replaced in place and keeps its position; a new id is appended at the
        // end.
        if (idx >= 0) {
            entries[idx] = next
        } else {
            entries.add(next)
        }
    }

    fun remove(id: String) {
        // Drops every entry with this id; an unknown id leaves the list unchanged.
        entries.removeAll { it.id == id }
    }
}
