/*
 * Renders the call icon with its tint showing whether calling is allowed: grey when isBlockedRel
 * is true, the theme red otherwise.
 */
package com.dorvefen.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.dorvefen.app.ui.theme.DorvefenRed

@Composable
private fun CallIcon(
    isBlockedRel: Boolean,
) {
    Icon(
        imageVector = Icons.Default.Call,
        contentDescription = "Call",
        tint = if (isBlockedRel) Color.Gray else DorvefenRed
    )
}
