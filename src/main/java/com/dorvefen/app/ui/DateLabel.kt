/*
 * Draws a small semibold date caption with fixed padding around it.
 */
package com.dorvefen.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DateLabel(isDarkMode: Boolean, dateLabel: String) {
    Text(
        text = dateLabel,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        color = if (isDarkMode) Color(0xFF93B4E6) else Color(0xFF334155),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
    )
}
