/*
 * One overlay: its id, its dismiss callback and its composable content.
 */
package com.dorvefen.app.ui.components

import androidx.compose.runtime.Composable

data class FullscreenOverlayEntry(
    val id: String,
    val onDismiss: () -> Unit,
    val content: @Composable () -> Unit,
)
