/*
 * Holds small Compose UI pieces as lambda values on a singleton object, so each lambda is created
 * once when the object initializes and is then passed to the overlays as slot content: an icon, a
 * placeholder, a badge body or a list item. The receiver type decides where each one fits. The
 * plain lambdas fit slots that take no receiver, handRaisedBadge fits an AnimatedVisibility
 * content block, and emptyLiveChatHint fits a lazy list item.
 */
package com.dorvefen.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the call overlays.
internal object CallOverlaySlots {
  internal val closeQualityMenuIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close, contentDescription = "Close quality menu", tint = Color.White)
  }

  internal val liveChatPlaceholder: @Composable () -> Unit = {
    Text("Type a live message…", color = Color.White.copy(0.5f), fontSize = 13.sp)
  }

  /**
   * The padding sits on this Row rather than on the badge's Surface, so the rounded outline drawn
   * by handRaisedBadge encloses the text with this inset.
   */
  internal val handRaisedLabel: @Composable () -> Unit = {
    Row(
      modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // This amber matches the badge's border colour, so the text and its outline read as one.
      Text(
        "✋ Your hand is raised",
        color = Color(0xFFFFCA28),
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold
      )
    }
  }

  /**
   * The explicit 20dp size keeps this icon smaller than closeQualityMenuIcon, which uses the Icon
   * default size.
   */
  internal val closeLiveChatIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = "Close live chat",
      modifier = Modifier.size(20.dp),
      tint = Color.White.copy(0.8f)
    )
  }

  /**
   * Reads handRaisedLabel as its content, and object properties initialize in declaration order,
   * so that lambda must stay declared above this one or it is still null here.
   */
  internal val handRaisedBadge: @Composable AnimatedVisibilityScope.() -> Unit = {
    Surface(
      shape = RoundedCornerShape(20.dp),
      color = Color(0xFF263238).copy(alpha = 0.9f),
      border = BorderStroke(1.dp, Color(0xFFFFCA28)),
      content = handRaisedLabel
    )
  }

  /**
   * Because of the LazyItemScope receiver, this lambda can only be passed where a lazy list item
   * body is expected, as in item(content = emptyLiveChatHint).
   */
  internal val emptyLiveChatHint: @Composable LazyItemScope.() -> Unit = {
    Box(
      modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
      contentAlignment = Alignment.Center
    ) {
      Text(
        "Video call pe baat karte hue yahan live chat karein \uD83D\uDCAC",
        color = Color.White.copy(0.55f),
        fontSize = 12.sp
      )
    }
  }
}
