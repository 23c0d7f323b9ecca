/*
 * Renders a compact centred profile card inside the caller's column: avatar, name, follower count
 * and a follow toggle. Data flows one way: profile and isFollowing arrive as parameters, and the
 * button only launches toggleFollowUser on the given scope. Any resulting change reaches this card
 * only when the caller passes new values back in.
 */
package com.dorvefen.app.ui.insta

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.ui.components.UserAvatar
import com.dorvefen.app.ui.theme.dorvefenRed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Label and colours follow isFollowing, not profile, so they change only when the caller passes a new
 * isFollowing after toggleFollowUser. The click lambda is kept across recompositions until scope, repository
 * or profile changes.
 */
@Composable
fun ColumnScope.ProfileHeaderContent(
    profile: UserProfile,
    isFollowing: Boolean,
    onBg: Color,
    scope: CoroutineScope,
    repository: DorvefenRepository,
) {
    Column(
        modifier = Modifier.padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // The avatar receives the raw displayName, so a blank name reaches UserAvatar unchanged
        // even though the label below falls back to "User".
        UserAvatar(photoUrl = profile.photoUrl, name = profile.displayName, size = 48.dp)
        // Equal 6dp gaps separate the avatar from the name and the follower count from the button.
        Spacer(Modifier.height(6.dp))
        // A blank or whitespace-only name shows "User"; text stays on one line and longer names
        // end in an ellipsis.
        Text(profile.displayName.ifBlank { "User" }, fontWeight = FontWeight.Bold, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Shows the size of the followers collection; for example, three entries display "3
        // followers".
        Text("${profile.followers.size} followers", color = Color.Gray, fontSize = 10.sp)
        Spacer(Modifier.height(6.dp))

        // Follow / unfollow toggle; colours depend on the current follow state
        Button(
            onClick = remember(scope, repository, profile) {
                { scope.launch { repository.toggleFollowUser(profile.id) } }
            },
            modifier = Modifier.height(28.dp).fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (isFollowing) MaterialTheme.colorScheme.surfaceVariant else dorvefenRed,
                contentColor = if (!isFollowing) Color.White else onBg,
            ),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp),
        ) {
            // The label reads the same isFollowing flag as the colours above, so text and colours
            // always agree.
            Text(if (isFollowing) "Following" else "Follow")
        }
    }
}
