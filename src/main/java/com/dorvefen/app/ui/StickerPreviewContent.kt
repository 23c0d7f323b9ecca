/*
 * Renders one custom sticker as a grid cell. The preview bitmap arrives as a State, so the cell
 * shows the sticker's emoji until a usable bitmap is set, then recomposes to show the image
 * cropped to 64 dp with rounded corners. Below the preview come the name and, for video stickers,
 * an "Animated" label. A delete button is layered over the top-right corner of the surrounding Box
 * only when a delete callback is supplied.
 */
package com.dorvefen.app.ui

import android.graphics.Bitmap

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorvefen.app.model.CustomSticker
import com.dorvefen.app.ui.theme.DorvefenRed

/**
 * Custom sticker cell: shows the decoded preview bitmap when available,
 * otherwise the sticker's emoji, plus an optional delete button.
 */
@Composable
fun StickerPreviewContent(
    sticker: CustomSticker,
    previewBmp: State<Bitmap?>,
    onDeleteCustomSticker: ((CustomSticker) -> Unit)?,
) {
    // TopStart applies to the Column; the delete button sets its own TopEnd alignment instead.
    Box(modifier = Modifier.run { this }, contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // Reading the State here subscribes this composition to it, so assigning a bitmap
            // later switches the cell from emoji to image.
            val preview = previewBmp.value
            // Drawing a recycled Bitmap fails, so a recycled one falls back to the emoji, just
            // like null.
            if (preview != null && !preview.isRecycled) {
                Image(
                    bitmap = preview.asImageBitmap(),
                    contentDescription = sticker.name,
                    modifier = Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // An empty or whitespace-only emoji, such as "" or "  ", shows the sparkle
                // placeholder.
                Text(text = sticker.emoji.ifBlank { "✨" }, fontSize = 38.sp)
            }
            Spacer(Modifier.height(4.dp))
            // Long names are cut to one ellipsized line, so the cell height doesn't depend on name
            // length.
            Text(text = sticker.name, fontSize = 11.sp, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1)
            if (sticker.isVideo) {
                Text(text = "Animated", color = DorvefenRed, fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
        }
        // A null callback omits the button; otherwise a click passes this cell's sticker to it.
        if (onDeleteCustomSticker != null) {
            IconButton(
                onClick = { onDeleteCustomSticker(sticker) },
                modifier = Modifier.align(Alignment.TopEnd).size(24.dp),
            ) { Icon(imageVector = Icons.Default.Close, contentDescription = "Delete", modifier = Modifier.size(12.dp)) }
        }
    }
}
