/*
 * Renders one message as a compact row in a group profile sheet. An 18dp icon is chosen from the
 * message kind, followed by a column with the sender name and a preview of up to two lines. It
 * only reads the given Message and current user id and holds no state of its own.
 */
package com.dorvefen.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.Poll
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvefen.app.model.Message
import com.dorvefen.app.ui.theme.whatsAppGreen
import com.dorvefen.app.ui.theme.whatsAppTeal

@Composable
internal fun GroupProfileSheetMessageRow(message: Message, currentUid: String) {
    // Icon on the left, sender and message preview on the right.
    Row(modifier = Modifier.padding(10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Polls get a poll icon; otherwise a star if the current user starred the message, else a media icon
        val icon = when {
            // The poll check comes first, so a starred poll still shows the poll icon.
            message.mediaType == "poll" -> Icons.Default.Poll
            message.starredBy.contains(currentUid) -> Icons.Default.Star
            else -> Icons.Default.Collections
        }
        // Tint depends only on the poll check, so star and media icons are both green.
        val tint = if (message.mediaType == "poll") whatsAppTeal else whatsAppGreen
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = tint)
        Spacer(modifier = Modifier.width(10.dp))
        // The weight gives the text column the remaining row width, so long previews wrap and
        // ellipsize inside it.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Sender names that are blank, including whitespace-only ones, display as Member.
            Text(message.senderName.ifBlank { "Member" }, color = whatsAppGreen, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            // Short preview text depending on the media type; plain messages show their text
            val contentText = when {
                // The vote count is the size of pollVotes; for example, three entries show (3
                // votes).
                message.mediaType == "poll" -> "📊 Poll: ${message.pollQuestion} (${message.pollVotes.size} votes)"
                message.mediaType == "image" -> "📷 Photo"
                message.mediaType == "video" -> "🎥 Video"
                // Documents with a blank name show the word Document after the icon.
                message.mediaType == "document" -> "📄 ${message.documentName.ifBlank { "Document" }}"
                else -> message.text
            }
            // Any other mediaType, including an empty one, falls through to message.text as is,
            // clipped at two lines with an ellipsis.
            Text(contentText, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
        }
    }
}
