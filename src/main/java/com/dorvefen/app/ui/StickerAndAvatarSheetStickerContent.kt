/*
 * Renders one sticker as a vertical card with a large emoji, its name on a single line and a
 * tappable "Post & Share" chip. Tapping the chip hands a caption, the emoji and false to the
 * caller's onPostToStatus callback.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorvefen.app.model.DorvefenSticker

@Composable
fun StickerCardContent(
    sticker: DorvefenSticker,
    onPostToStatus: (String, String, Boolean) -> Unit
) = Column(
    modifier = Modifier.padding(8.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.Top
) {
    Text(text = sticker.emoji, fontSize = 38.sp)
    Spacer(modifier = Modifier.height(2.dp))
    // The name is capped at one line with an ellipsis, so a long name cannot wrap onto extra
    // lines.
    Text(
        text = sticker.name,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
    Spacer(modifier = Modifier.height(4.dp))
    // Only this chip is clickable, not the whole card.
    Surface(
        modifier = Modifier.clickable {
            // Unlike avatarPostStatusAction, which passes an image URL and true, this passes the
            // emoji itself and false.
            onPostToStatus("${sticker.emoji} ${sticker.name} Sticker!", sticker.emoji, false)
        },
        shape = RoundedCornerShape(10.dp),
        color = Color(4278225100L).copy(alpha = 0.15f)
    ) {
        // This uses the chip's fill color at full opacity, while the fill sits at 15% alpha.
        Text(
            text = "Post & Share",
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            color = Color(4278225100),
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
        )
    }
}
