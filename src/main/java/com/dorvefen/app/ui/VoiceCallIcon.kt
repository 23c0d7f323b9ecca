/*
 * Draws the voice call icon, using the same Call glyph as CallIcon. It is grey when isBlockedRel
 * is true and the theme red otherwise.
 */
package com.dorvefen.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.dorvefen.app.ui.theme.DorvefenRed

@Composable
internal fun VoiceCallIcon(
    isBlockedRel: Boolean,
) {
    Icon(
        Icons.Default.Call,
        contentDescription = "Voice Call",
        tint = if (isBlockedRel) Color.Gray else DorvefenRed
    )
}
