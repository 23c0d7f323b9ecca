/*
 * Lays out one group member as a horizontal row with three parts: an avatar, a text column and
 * trailing status markers. The avatar can show an online dot. The text column holds the name,
 * optional badges, the username and a one-line about text. The trailing markers are a mute icon
 * and an admin badge. What appears depends only on the flags passed in and the fields of the
 * UserProfile, and no state is read or changed. As a ColumnScope extension, it can only be called
 * from inside a Column.
 */
package com.dorvefen.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.VolumeMute
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.ui.theme.DorvefenRed
import com.dorvefen.app.ui.theme.WhatsAppCheckBlue
import com.dorvefen.app.ui.theme.WhatsAppGreen
import com.dorvefen.app.ui.theme.WhatsAppTeal

// Card content for a single member row in the group profile sheet.
@Composable
fun ColumnScope.MemberProfileColumn(
    member: UserProfile,
    isMemberOnline: Boolean,
    isMemberMuted: Boolean,
    isMemberAdmin: Boolean,
    isMe: Boolean,
    memberCustomTag: String,
) {
    // Children are centered vertically, so the 46dp avatar lines up with a text column of one, two
    // or three lines.
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UserAvatar(
            photoUrl = member.photoUrl,
            name = member.displayName,
            size = 46.dp,
            showOnlineDot = isMemberOnline,
        )
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives this column all the width left after the avatar and the trailing
        // markers, so a long name cannot push the mute icon or admin badge off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // For the current user the label gets a suffix, e.g. displayName "Sam" becomes
                // "Sam (You)".
                Text(
                    text = if (isMe) "${member.displayName} (You)" else member.displayName,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The shield has no content description, so accessibility services skip it.
                if (member.isVerified) {
                    Spacer(modifier = Modifier.width(4.dp))
                    Icon(Icons.Default.Security, null, modifier = Modifier.size(13.dp), tint = WhatsAppCheckBlue)
                }
                // A tag made only of spaces counts as blank, so it gets no chip and no spacer.
                if (memberCustomTag.isNotBlank()) {
                    Spacer(modifier = Modifier.width(6.dp))
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = WhatsAppTeal.copy(alpha = 0.14f),
                    ) {
                        MemberTagContent(text = memberCustomTag)
                    }
                }
            }
            // Shown with an "@" prefix, e.g. "sam" becomes "@sam"; the whole line is left out when
            // the username is empty.
            if (member.username.isNotEmpty()) {
                Text(
                    text = "@${member.username}",
                    color = DorvefenRed,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            // The about text is capped at one line with an ellipsis, so a long bio cannot make the
            // row taller.
            if (member.about.isNotEmpty()) {
                Text(
                    text = member.about,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The spacer sits inside this branch, so the gap before the admin badge appears only when
        // the mute icon is shown.
        if (isMemberMuted) {
            Icon(
                imageVector = Icons.Default.VolumeMute,
                contentDescription = "Muted",
                modifier = Modifier.size(18.dp),
                tint = Color.Gray,
            )
            Spacer(modifier = Modifier.width(6.dp))
        }
        // The badge content sits on a translucent green rounded surface.
        if (isMemberAdmin) {
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = WhatsAppGreen.copy(alpha = 0.15f),
            ) {
                AdminBadgeContent()
            }
        }
    }
}
