/*
 * Draws one sticker cell as a centered column: a large emoji, the name on a single line, and a
 * small rounded button tinted with a light green. Tapping the button runs a PostToStatusAction,
 * which calls onPostToStatus with the sticker's name, visual representation and false.
 */
package com.dorvefen.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvefen.app.model.DorvefenSticker
import com.dorvefen.app.ui.theme.WhatsAppGreen

@Composable
internal fun StickerItemContent(
    sticker: DorvefenSticker,
    onPostToStatus: (String, String, Boolean) -> Unit
) {
    Column(modifier = Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Text(text = sticker.emoji, fontSize = 38.sp)
        Spacer(Modifier.height(2.dp))
        // The name is held to one line and cut with an ellipsis when too long.
        Text(text = sticker.name, fontSize = 11.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(4.dp))
        val backgroundShape = RoundedCornerShape(10.dp)
        val statusContainerColor = WhatsAppGreen.copy(alpha = 0.15f)
        // Keyed on both the callback and the sticker, so a new action is built only when either
        // changes and clickable keeps the same instance across recompositions.
        val onClick = remember(onPostToStatus, sticker) {
            PostToStatusAction(onPostToStatus, sticker)
        }
        Surface(
            modifier = Modifier.clickable(onClick = onClick),
            shape = backgroundShape,
            color = statusContainerColor
        ) {
            Text("⊕", modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}
