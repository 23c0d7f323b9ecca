/*
 * Holds stateless composable lambdas that supply slot content for a search-and-explore style
 * screen: a search placeholder and icon, a list header label, an announcements card row, a privacy
 * info card, and icons for message, voice and video actions. Each lambda reads only theme colors
 * and fixed text, so the lambdas can be passed around freely. The receiver types decide where each
 * lambda can run: the LazyItemScope ones go inside lazy list items, and the ColumnScope ones go in
 * column-shaped content such as a Card body. secureCardItem wraps cardSecureContent in a Card.
 */
package com.dorvefen.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.HeadsetMic
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvefen.app.ui.theme.DorvefenRed
import com.dorvefen.app.ui.theme.WhatsAppCheckBlue

// 1. Search Bar Slots
internal val searchPlaceholder: @Composable () -> Unit = { Text("Search by @username or name...") }
/**
 * Uses the same DorvefenRed tint as the other icons here, and its contentDescription is what
 * accessibility services read aloud.
 */
internal val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = "Search", tint = DorvefenRed)
}

// 2. Headers & Labels
internal val officialAccountsLabel: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Official Pookie Chat Accounts",
        color = DorvefenRed,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(vertical = 4.dp)
    )
}

// 3. Support Chat Icon
internal val supportChatIcon: @Composable () -> Unit = {
    Icon(Icons.Default.HeadsetMic, contentDescription = "Support Chat", tint = DorvefenRed)
}

// 4. Announcements Channel Card Content
internal val announcementsCard: @Composable ColumnScope.() -> Unit = {
    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // clip comes before background so the red fill is painted inside the 14dp rounded shape;
        // in the reverse order a square fill would be drawn.
        Box(
            modifier = Modifier.size(50.dp).clip(RoundedCornerShape(14.dp)).background(DorvefenRed),
            contentAlignment = Alignment.Center
        ) {
            // A null contentDescription marks the icon as decorative. A 28dp icon centered in the
            // 50dp box leaves an 11dp margin on each side.
            Icon(Icons.Default.Campaign, contentDescription = null, tint = Color.White, modifier = Modifier.size(28.dp))
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) works here because this Column sits in the Row's scope. It gives the text all
        // the width left after the 50dp box and the 12dp spacer, so long text cannot push the
        // badge row off screen.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Pookie Chat", fontWeight = FontWeight.Bold, fontSize = 15.sp, color = MaterialTheme.colorScheme.onSurface)
                Spacer(Modifier.width(4.dp))
                // The 16dp badge is sized to sit beside the 15sp name in the same vertically
                // centered row.
                Icon(Icons.Default.Verified, contentDescription = "Verified", tint = WhatsAppCheckBlue, modifier = Modifier.size(16.dp))
            }
            // Dimming onSurface to 70% alpha marks this as secondary text, and maxLines = 1 cuts
            // off extra text so the card keeps a fixed height.
            Text("Official Announcements Channel • Updates only", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f), fontSize = 12.sp, maxLines = 1)
        }
    }
}

// 5. Info box Content
internal val cardSecureContent: @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Icon(Icons.Default.Lock, contentDescription = null, tint = DorvefenRed, modifier = Modifier.size(36.dp))
        Spacer(Modifier.height(10.dp))
        Text("Private & Secure Messaging", fontWeight = FontWeight.Bold, fontSize = 16.sp)
        Spacer(Modifier.height(6.dp))
        // The column's CenterHorizontally centers the Text box, while textAlign centers each
        // wrapped line inside it, and both are needed for multi-line text.
        Text("All registered user IDs and phone numbers are kept strictly private. Type an @username or name in the search bar above to connect.", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f), fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

/**
 * The spacer adds a 10dp gap above the card, and the card body is cardSecureContent drawn on
 * surfaceVariant at 45% alpha.
 */
internal val secureCardItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(10.dp))
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)),
        content = cardSecureContent
    )
}

// 6. Communication Icons
internal val chatIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Chat, contentDescription = "Message", tint = DorvefenRed, modifier = Modifier.size(20.dp))
}

internal val callIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Call, contentDescription = "Voice Call", tint = DorvefenRed, modifier = Modifier.size(20.dp))
}

/**
 * The video icon is 22dp against 20dp for chat and call.
 */
internal val videocallIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Videocam, contentDescription = "Video Call", tint = DorvefenRed, modifier = Modifier.size(22.dp))
}
