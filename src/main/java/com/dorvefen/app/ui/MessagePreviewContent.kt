/*
 * Renders a compact preview of one message: a bold green sender label above at most three
 * ellipsized lines of preview text. Both the label and the text are picked by first-match rules on
 * the message fields.
 */
package com.dorvefen.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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

@Composable
internal fun MessagePreviewContent(
    message: Message,
    currentUid: String,
    displayOtherName: String
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val senderRawName = message.senderName
        // Messages from currentUid always read "You", whatever name is stored; for anyone else, a
        // blank sender name falls back to displayOtherName.
        val senderDisplayName =
            if (message.senderId == currentUid) "You" else if (senderRawName.isBlank()) displayOtherName else senderRawName

        Text(
            text = senderDisplayName,
            color = whatsAppGreen,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(2.dp))

        // Order matters: the poll and pookie_card types win even when text is set, and any other
        // message with blank text shows its media type in brackets, such as "[image]".
        val previewText = when {
            message.mediaType == "poll" -> "📊 Poll: ${message.pollQuestion}"
            message.mediaType == "pookie_card" -> "🪪 Pookie Card"
            message.text.isNotBlank() -> message.text
            else -> "[${message.mediaType}]"
        }
        Text(
            text = previewText,
            fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3
        )
    }
}
