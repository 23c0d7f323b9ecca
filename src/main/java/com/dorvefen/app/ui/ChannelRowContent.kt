/*
 * Builds one horizontal channel header from values the caller has already prepared, such as the
 * display name, the description and the follow state. The avatar, the spacers and the button take
 * fixed widths, and a column with weight 1 fills whatever width is left. This lets long text
 * shrink and ellipsize while the button keeps its size. isFollowing is the single input that picks
 * both button colors and the label passed to StatusScreenButtonLabel. A click hands the scope,
 * repository, context and follow state to StatusScreenFollowClick, and the composable keeps no
 * state besides that remembered click lambda.
 */
package com.dorvefen.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Channel
import com.dorvefen.app.ui.components.UserAvatar
import com.dorvefen.app.ui.theme.whatsAppGreen
import kotlinx.coroutines.CoroutineScope

// Channel header row: avatar, name with verified badge, follower summary and follow button.
@Composable
internal fun ChannelRowContent(
    channel: Channel,
    displayChannelName: String,
    isFollowing: Boolean,
    scope: CoroutineScope,
    repository: DorvefenRepository,
    context: Context,
    displayChannelDesc: String) {
  // With fillMaxWidth plus the weighted column inside, the avatar (50dp) and button are measured
  // first and the name and description get the remaining width.
  Row(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start,
      content = {
          UserAvatar(
              photoUrl = channel.iconUrl,
              name = displayChannelName,
              size = 50.dp)
          Spacer(modifier = Modifier.width(12.dp))
          Column(
              modifier = Modifier.weight(1.0F),
              verticalArrangement = Arrangement.Top,
              horizontalAlignment = Alignment.Start,
              content = {
                  Row(
                      horizontalArrangement = Arrangement.Start,
                      verticalAlignment = Alignment.CenterVertically,
                      content = {
                          Text(
                              text = displayChannelName,
                              modifier = Modifier.weight(1.0F),
                              style = MaterialTheme.typography.titleMedium,
                              fontWeight = FontWeight.Bold,
                              overflow = TextOverflow.Ellipsis,
                              maxLines = 1
                          )
                          if (channel.isVerified) {
                            // The gap is added only for verified channels, so unverified names end
                            // flush. Because the name Text has weight 1, a long name is ellipsized
                            // before the badge, which keeps the badge visible at the row's end.
                            Spacer(modifier = Modifier.width(4.dp))
                            // The "Verified" contentDescription lets screen readers announce the
                            // badge, which otherwise carries meaning only by its icon and color.
                            Icon(
                                imageVector = Icons.Default.CheckCircle,
                                contentDescription = "Verified",
                                modifier = Modifier.size(16.dp),
                                tint = whatsAppGreen
                            )
                          }
                      }
                  )
                  Spacer(modifier = Modifier.height(2.dp))
                  Text(
                      text = "${channel.followersCount} followers \u2022 " +
                          displayChannelDesc,
                      color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62F),
                      overflow = TextOverflow.Ellipsis,
                      maxLines = 1,
                      style = MaterialTheme.typography.bodySmall)
              }
          )
          Spacer(modifier = Modifier.width(8.dp))
          val containerColor: Color
          if (isFollowing) {
            // When following, the container is onSurface at 10% alpha, a muted pill that stands
            // apart from the green call to action.
            containerColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1F)
          } else {
            // When not following, the button is filled with whatsAppGreen.
            containerColor = whatsAppGreen
          }
          val contentColor: Color
          if (isFollowing) {
            // Full-opacity onSurface text keeps the label readable on the faint 10% container.
            contentColor = MaterialTheme.colorScheme.onSurface
          } else {
            // White content is paired with the green fill of the not-following state.
            contentColor = Color.White
          }
          val onClick: () -> Unit =
              remember(scope, repository, channel, isFollowing, context, displayChannelName) {
                {
                  // The lambda is remembered with all six inputs as keys, so it is rebuilt
                  // whenever any of them changes. For example, when isFollowing flips from false
                  // to true, a new lambda passes true. Leaving a key out would make clicks reuse
                  // the stale value captured earlier.
                  StatusScreenFollowClick(scope, repository, channel, isFollowing, context, displayChannelName)
                }
              }
          Button(
              onClick = onClick,
              modifier = Modifier.minimumInteractiveComponentSize(),
              shape = RoundedCornerShape(999.dp),
              colors = ButtonDefaults.buttonColors(
                  containerColor = containerColor, contentColor = contentColor),
              contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
              content = { StatusScreenButtonLabel(isFollowing) })
      }
  )
}
