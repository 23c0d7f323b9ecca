package com.dorvefen.app.ui.components

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dorvefen.app.ui.theme.WhatsAppGreen

/**
 * A round profile picture: a web address goes through coil, Base64 image data (data: URL or a
 * long string) is decoded here, and without a photo the name's initials show on [primaryColor].
 */
@Composable
fun UserAvatar(
    photoUrl: String,
    name: String,
    size: Dp,
    modifier: Modifier = Modifier,
    showOnlineDot: Boolean = false,
    primaryColor: Color? = null,
    secondaryColor: Color? = null,
) {
    val isData = photoUrl.startsWith("data:") || photoUrl.length > 300
    val bitmap = remember(photoUrl) {
        if (!isData) null else runCatching {
            Base64.decode(photoUrl.substringAfter("base64,"), Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        }.getOrNull()
    }
    Box(modifier.size(size)) {
        Box(
            Modifier.fillMaxSize().clip(CircleShape).background(primaryColor ?: MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center
        ) {
            when {
                bitmap != null -> Image(bitmap.asImageBitmap(), name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                photoUrl.isNotBlank() && !isData -> AsyncImage(photoUrl, name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                else -> Text(
                    name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }.ifEmpty { "?" },
                    color = secondaryColor ?: MaterialTheme.colorScheme.onPrimaryContainer,
                    fontWeight = FontWeight.Bold,
                    fontSize = (size.value * 0.38f).sp
                )
            }
        }
        if (showOnlineDot) {
            Box(
                Modifier.align(Alignment.BottomEnd).size(size * 0.26f).clip(CircleShape).background(WhatsAppGreen)
                    .border(2.dp, MaterialTheme.colorScheme.surface, CircleShape)
            )
        }
    }
}
