/*
 * Draws one status story card: a tinted gradient tile holding a segmented avatar ring for the
 * latest story and an optional unviewed-count badge, with the poster's name, a verified mark and
 * the time text below. The card keeps no state of its own and is built entirely from its
 * parameters. usersById is read only to decide whether to show the verified mark.
 */
package com.dorvefen.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorvefen.app.model.StatusStory
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.ui.theme.WhatsAppGreen

@Composable
fun StatusStoryRowContent(
    cardTint: Color,
    timeStr: String?,
    segments: List<Boolean>,
    unviewedCount: Int,
    latest: StatusStory,
    usersById: Map<String,UserProfile>
) {
    Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // The tile is a fixed 74dp high with 12dp corners, and its gradient fades the same tint
        // from 0.85 to 0.55 alpha, top to bottom.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(74.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Brush.verticalGradient(listOf(cardTint.copy(alpha = 0.85f), cardTint.copy(alpha = 0.55f)))),
            contentAlignment = Alignment.Center
        ) {
            // The segments list is passed to the 54dp ring unchanged, with the latest story's
            // avatar inside it.
            SegmentedStoryAvatarRing(segments = segments, size = 54.dp) {
                AvatarContent(latest)
            }
            // The badge shows only when the count is positive, so a count of zero or below hides
            // it.
            if (unviewedCount > 0) {
                // A 999dp corner radius is larger than half of any badge size, so the corners
                // clamp and the badge becomes a full pill.
                Surface(modifier = Modifier.align(Alignment.TopEnd).padding(4.dp), shape = RoundedCornerShape(999.dp), color = WhatsAppGreen) {
                    UnviewedBadgeContent(unviewedCount)
                }
            }
        }
        Spacer(Modifier.height(7.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // An empty name falls back to Contact, and weight with fill set to false lets a long
            // name shrink and ellipsize so the icon keeps its place.
            Text(
                latest.userName.ifEmpty { "Contact" },
                modifier = Modifier.weight(1f, fill = false),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A user missing from the map gives null, which the null-safe check treats as
            // unverified.
            val profile = usersById[latest.userId]
            if (profile?.isVerified == true) {
                Spacer(Modifier.width(3.dp))
                Icon(Icons.Default.Verified, contentDescription = "Verified", tint = Color(0xFF00A8E8), modifier = Modifier.size(13.dp))
            }
        }
        // timeStr must be non-null here, because a null value throws NullPointerException during
        // composition.
        Text(timeStr!!, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.58f), fontSize = 10.sp)
    }
}
