/*
 * Renders the videocam icon for the video call action. It is grey while isBlockedRel is true and
 * the theme red otherwise, matching the blocked check in VideoCallClick.
 */
package com.dorvefen.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.dorvefen.app.ui.theme.DorvefenRed

@Composable
internal fun VideoCallIcon(
    isBlockedRel: Boolean,
) {
    Icon(
        imageVector = Icons.Default.Videocam,
        contentDescription = "Video Call",
        tint = if (isBlockedRel) Color.Gray else DorvefenRed
    )
}
