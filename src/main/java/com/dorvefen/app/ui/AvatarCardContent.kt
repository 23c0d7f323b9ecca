/*
 * Draws one avatar card in Compose: a round picture loaded from the avatar's URL over a faint tint
 * of its theme colour, its name and style, two equal-width buttons and a full-width status row.
 * The class implements a composable function type, so an instance is called like a composable
 * lambda, and all drawing happens in invoke. The three callbacks are fixed at construction. Each
 * tap target hands its callback and the avatar to a helper that builds the click handler. The card
 * keeps no state of its own.
 */
package com.dorvefen.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.dorvefen.app.model.DorvefenAvatar
import com.dorvefen.app.ui.theme.WhatsAppGreen

// One avatar card in the sticker and avatar sheet: picture, name, style and its actions.
internal class AvatarCardContent(
    private val avatar: DorvefenAvatar,
    private val onPostToStatus: (caption: String, imageUrl: String, fullscreen: Boolean) -> Unit,
    private val onSendAvatar: (DorvefenAvatar) -> Unit,
    private val onSetAvatarAsDp: (DorvefenAvatar) -> Unit,
) : @Composable () -> Unit {
    /**
     * Rebuilds the whole card from the constructor values on every recomposition, and nothing is
     * remembered between calls.
     */
    @Composable
    override fun invoke() {
        Column(
            Modifier.padding(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This is a 68 dp circle. The theme colour at 18% alpha shows through any transparent
            // part of the image, and it stays visible while the image is loading or if the load
            // fails.
            Box(
                Modifier
                    .size(68.dp)
                    .clip(CircleShape)
                    .background(Color(avatar.themeColor).copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center,
            ) {
                // Coil loads the URL asynchronously. Crop scales the picture to cover the whole
                // circle and cuts off the overflow instead of leaving empty bands. The avatar's
                // name doubles as the accessibility description.
                AsyncImage(
                    model = avatar.avatarUrl,
                    contentDescription = avatar.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            Spacer(Modifier.height(4.dp))
            // The bold name sits above a smaller grey style line, and both come straight from the
            // avatar with no formatting.
            Text(avatar.name, fontWeight = FontWeight.Bold, fontSize = 13.sp)
            Text(avatar.style, fontSize = 10.sp, color = Color.Gray)
            Spacer(Modifier.height(8.dp))
            // Both buttons take weight 1f, so they split the row's width evenly once the 4 dp gap
            // is taken out.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The Send button uses the fixed green, and its click handler is built by
                // avatarSendAction from the send callback and this avatar.
                Surface(
                    color = WhatsAppGreen,
                    shape = RoundedCornerShape(8.dp),
                    modifier = Modifier.weight(1f).clickable(onClick = avatarSendAction(onSendAvatar, avatar))
                ) {
                    Text(
                        "Send",
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(vertical = 6.dp)
                    )
                }
                // Unlike the circle's tint, this button uses the theme colour at full opacity. Its
                // handler comes from avatarSetDpAction with the callback and this avatar.
                Surface(
                    color = Color(avatar.themeColor),
                    shape = RoundedCornerShape(8.dp),
                    modifier = Modifier.weight(1f).clickable(onClick = avatarSetDpAction(onSetAvatarAsDp, avatar))
                ) {
                    Text(
                        "🖼️ DP",
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(vertical = 6.dp)
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            // Tapping anywhere on this row posts the avatar with its caption first and its image URL second.
            Surface(
                color = Color.Transparent,
                shape = RoundedCornerShape(8.dp),
                modifier = Modifier.fillMaxWidth().clickable(onClick = avatarPostStatusAction(onPostToStatus, avatar))
            ) {
                // Smaller grey text on a transparent surface makes this action look lower in rank
                // than the two coloured buttons above it.
                Text("📤 Post Status", fontSize = 10.sp, color = Color.Gray, textAlign = TextAlign.Center, modifier = Modifier.padding(vertical = 6.dp, horizontal = 4.dp))
            }
        }
    }
}
