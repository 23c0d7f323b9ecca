/*
 * Draws a channel post's card body: an optional cropped image, the text, and a right-aligned send
 * time. The image starts from any cached bitmap and is replaced once decoding of the URL
 * completes.
 */
package com.dorvefen.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.dorvefen.app.model.ChannelPost
import com.dorvefen.app.util.MediaHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun ColumnScope.StatusPostCardContent(post: ChannelPost) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (post.mediaUrl.isNotEmpty()) {
            val cachedBmp = MediaHelper.getCachedBitmap(post.mediaUrl, 1080)
            // Shows any cached bitmap at once, then a coroutine keyed on the URL swaps in the
            // decoded result; a null result hides the image even when a cached one was shown.
            val bmp by produceState<Bitmap?>(initialValue = cachedBmp, key1 = post.mediaUrl) {
                value = MediaHelper.decodeAndCacheBitmapFromUrl(post.mediaUrl)
            }
            // A recycled bitmap cannot be drawn, so it is skipped along with its spacer, as is a
            // null one.
            if (bmp != null && !bmp!!.isRecycled) {
                Image(bitmap = bmp!!.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
                Spacer(modifier = Modifier.height(8.dp))
            }
        }
        Text(text = post.text, style = MaterialTheme.typography.bodyLarge)
        Spacer(modifier = Modifier.height(4.dp))
        // Timestamp seconds become milliseconds for Date, e.g. 1700000000 s to 1700000000000 ms,
        // shown in 12-hour form such as 03:07 PM.
        val formatted = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date(post.timestamp.seconds * 1000L))
        Text(text = formatted, color = Color.Gray, style = MaterialTheme.typography.labelSmall, modifier = Modifier.align(Alignment.End))
    }
}
