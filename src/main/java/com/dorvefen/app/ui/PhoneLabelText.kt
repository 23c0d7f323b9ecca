/*
 * Renders the phone label as small, single-line text that is ellipsized when too long, colored
 * teal when the profile has a non-blank active phone device id and gray otherwise.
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
import com.dorvefen.app.ui.theme.WhatsAppTeal

/**
 * Phone device label: teal when the user has an active phone device,
 * gray otherwise.
 */
@Composable
fun PhoneLabelText(profile: UserProfile, phoneLabel: String) {
    // isNotBlank treats an empty or whitespace-only id as no active device, so an id of " " gives
    // gray.
    val color = if (profile.activePhoneDeviceId.isNotBlank()) WhatsAppTeal else Color.Gray
    Text(
        text = phoneLabel,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
        color = color,
        fontSize = 10.sp,
        fontWeight = FontWeight.Medium,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
