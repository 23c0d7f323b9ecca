/*
 * Draws a small single-line text label whose color shows whether the given user currently has a
 * desktop session.
 */
package com.dorvefen.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.ui.theme.WhatsAppGreen

// Green when the user has an active desktop session, gray otherwise.
@Composable
fun DesktopLabel(user: UserProfile, deskLabel: String) {
    // isNotBlank treats an empty or whitespace-only session id as no session, and a long label is
    // cut to one line ending in an ellipsis instead of wrapping.
    Text(
        text = deskLabel,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
        color = if (user.activeDesktopSessionId.isNotBlank()) WhatsAppGreen else Color.Gray,
        fontSize = 10.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
