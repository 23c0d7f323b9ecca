/*
 * Draws one user's admin card in Compose: a header with identity and badges, device-link chips,
 * moderation switches and a row of action buttons. Everything shown is read from the profile given
 * to the constructor. The switches show its flags directly, so what they display changes only when
 * the card is rebuilt with a newer profile. Each click or toggle handler is an object built from
 * the constructor's scope, repository and context and cached with remember. The cache is keyed on
 * the values the handler captures, so the handler is rebuilt when those change. Edit and Delete
 * get the two shared MutableState holders in place of the repository, and this card reaches those
 * holders through nothing else.
 */
package com.dorvefen.app.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.ui.components.UserAvatar
import com.dorvefen.app.ui.theme.dorvefenRed
import com.dorvefen.app.ui.theme.whatsAppCheckBlue
import com.dorvefen.app.ui.theme.whatsAppGreen
import com.dorvefen.app.ui.theme.whatsAppTeal
import kotlinx.coroutines.CoroutineScope

/**
 * Carries the collaborators for one card. The two MutableState fields are owned by the caller and
 * shared with it, so whatever a handler writes there is visible outside this card.
 */
class UserCardContent(
    private val profile: UserProfile,
    private val repository: DorvefenRepository,
    private val context: Context,
    private val scope: CoroutineScope,
    private val editingUserProfile: MutableState<UserProfile?>,
    private val deletingUserConfirm: MutableState<UserProfile?>
) {
    @Composable
    fun ColumnScope.Content() {
            Column(
                modifier = Modifier
                    .padding(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    UserAvatar(profile.photoUrl, profile.displayName, size = 44.dp)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // ifEmpty swaps in "User" only for an exactly empty name. A name made
                            // only of spaces is shown as it is.
                            Text(profile.displayName.ifEmpty { "User" }, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                            // The verified, admin and banned badges are checked independently, so
                            // any mix of them can appear, always in this order.
                            if (profile.isVerified) {
                                Spacer(Modifier.width(4.dp))
                                Icon(
                                    Icons.Default.Verified,
                                    contentDescription = "Verified",
                                    tint = whatsAppCheckBlue,
                                    modifier = Modifier.size(15.dp)
                                )
                            }
                            if (profile.isAdmin) {
                                Spacer(Modifier.width(4.dp))
                                Text("👑 ADMIN", color = dorvefenRed, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                            }
                            if (profile.isBanned) {
                                Spacer(Modifier.width(4.dp))
                                Text("🚫 BANNED", color = Color.Red, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                        // A stored username wins. When it is empty, the repository builds one from
                        // displayName and id. That call is not remembered, so it runs again on
                        // every recomposition of this block.
                        val username = profile.username.ifEmpty { repository.generateAutoUsername(profile.displayName, profile.id) }
                        val usernameText = "@$username"
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(usernameText, color = whatsAppTeal, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.width(6.dp))
                            // Keyed on the displayed text, so a different fallback username gets a
                            // fresh handler instead of a stale one.
                            val copyUsernameAction = remember(context, usernameText) {
                                CopyUsername(context, usernameText)
                            }
                            Icon(
                                Icons.Default.ContentCopy,
                                contentDescription = "Copy Username",
                                modifier = Modifier
                                    .size(14.dp)
                                    .clickable(onClick = copyUsernameAction),
                                tint = Color.Gray
                            )
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // take(14) keeps at most the first 14 characters, and the ellipsis is
                            // appended whatever the length. A 28-character id shows its first half
                            // plus "…", and a 10-character id shows in full plus "…".
                            Text("UID: ${profile.id.take(14)}…", color = Color.Gray, fontSize = 11.sp)
                            Spacer(Modifier.width(4.dp))
                            // Keyed on the whole profile, so a change to any field of the profile
                            // rebuilds this handler, not only a change to the id.
                            val copyUidAction = remember(context, profile) {
                                CopyUid(context, profile)
                            }
                            Icon(
                                Icons.Default.ContentCopy,
                                contentDescription = "Copy UID",
                                modifier = Modifier
                                    .size(12.dp)
                                    .clickable(onClick = copyUidAction),
                                tint = Color.Gray
                            )
                        }
                        // The line is skipped when both fields are empty. listOfNotNull drops
                        // whichever one is empty, so the separator appears only when both exist. A
                        // phone with no email shows just the phone, and both give "phone • email".
                        if (profile.phoneNumber.isNotEmpty() || profile.email.isNotEmpty()) {
                            val contactText = listOfNotNull(
                                profile.phoneNumber.takeIf { it.isNotEmpty() },
                                profile.email.takeIf { it.isNotEmpty() }
                            ).joinToString(" • ")
                            Text(contactText, color = Color.Gray, fontSize = 11.sp)
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A linked desktop is decided by a non-blank session id, not by the name. With
                    // an id and a blank name the chip reads "Desktop: Linked". With a blank id it
                    // reads "Not Linked" even when a name is stored.
                    val desktopSessionText = if (profile.activeDesktopSessionId.isNotBlank()) {
                        "Desktop: ${profile.activeDesktopName.ifBlank { "Linked" }}"
                    } else {
                        "Desktop: Not Linked"
                    }
                    val phoneDeviceText = if (profile.activePhoneDeviceId.isNotBlank()) {
                        "Phone: ${profile.activePhoneDeviceName.ifBlank { "Active" }}"
                    } else {
                        "Phone: None"
                    }
                    // The tint uses the same isNotBlank test as the label above, so the colour and
                    // the text always agree.
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = if (profile.activeDesktopSessionId.isNotBlank()) whatsAppGreen.copy(alpha = 0.14f) else Color.Gray.copy(alpha = 0.10f)
                    ) {
                        Text(
                            desktopSessionText,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
                            fontSize = 9.sp
                        )
                    }
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = if (profile.activePhoneDeviceId.isNotBlank()) whatsAppTeal.copy(alpha = 0.14f) else Color.Gray.copy(alpha = 0.10f)
                    ) {
                        Text(
                            phoneDeviceText,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
                            fontSize = 9.sp
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                HorizontalDivider()
                Spacer(Modifier.height(8.dp))
                // SpaceBetween pushes the three labelled switches to the left edge, the centre and
                // the right edge of the full-width row.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Verified + 🎁", fontSize = 12.sp)
                        Spacer(Modifier.width(4.dp))
                        // The Switch passes the requested new value to this handler, but its
                        // checked state reads profile.isVerified. Until a profile with the changed
                        // flag arrives, the switch keeps showing the old value.
                        val toggleVerifiedAction = remember(scope, repository, profile, context) {
                            VerifiedToggle(scope, repository, profile, context)
                        }
                        Switch(
                            checked = profile.isVerified,
                            onCheckedChange = toggleVerifiedAction,
                            colors = SwitchDefaults.colors(checkedThumbColor = whatsAppCheckBlue)
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Ban", fontSize = 12.sp)
                        Spacer(Modifier.width(4.dp))
                        // Built the same way as the verified handler, so the ban switch also shows
                        // only the stored isBanned and not the value just tapped.
                        val toggleBanAction = remember(scope, repository, profile, context) {
                            BannedToggle(scope, repository, profile, context)
                        }
                        Switch(
                            checked = profile.isBanned,
                            onCheckedChange = toggleBanAction,
                            colors = SwitchDefaults.colors(checkedThumbColor = Color.Red)
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Admin", fontSize = 12.sp)
                        Spacer(Modifier.width(4.dp))
                        // The admin switch follows the same pattern. Its shown state stays tied to
                        // profile.isAdmin whatever this handler does.
                        val toggleAdminAction = remember(scope, repository, profile, context) {
                            AdminToggle(scope, repository, profile, context)
                        }
                        Switch(
                            checked = profile.isAdmin,
                            onCheckedChange = toggleAdminAction,
                            colors = SwitchDefaults.colors(checkedThumbColor = dorvefenRed)
                        )
                    }
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This switch gets a full row to itself because its long label would not fit
                    // beside the other three.
                    Text("Feed Block (Restrict Posting/Comments)", fontSize = 12.sp)
                    val toggleFeedBlockAction = remember(scope, repository, profile, context) {
                        FeedBlockToggle(scope, repository, profile, context)
                    }
                    Switch(
                        checked = profile.isFeedBlocked,
                        onCheckedChange = toggleFeedBlockAction,
                        colors = SwitchDefaults.colors(checkedThumbColor = Color.Red)
                    )
                }
                Spacer(Modifier.height(6.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Keyed only on profile. editingUserProfile is a fixed constructor value for
                    // this instance, so it does not need to be a key.
                    val editProfileAction = remember(profile) {
                        EditProfileAction(profile, editingUserProfile)
                    }
                    // Delete has no weight, so it is measured first at its natural width. The
                    // weights 1, 1.2 and 1.25 then split the rest: out of a total of 3.45, Edit
                    // gets about 29%, Reset about 35% and Message about 36%.
                    OutlinedButton(
                        onClick = editProfileAction,
                        modifier = Modifier.weight(1f).height(34.dp),
                        contentPadding = PaddingValues(8.dp, 4.dp)
                    ) { Text("Edit") }

                    // The handler is given the shared coroutine scope, so any work it launches
                    // belongs to the caller's scope, not to this card.
                    val resetPasswordAction = remember(scope, repository, profile, context) {
                        ResetPasswordAction(scope, repository, profile, context)
                    }
                    OutlinedButton(
                        onClick = resetPasswordAction,
                        modifier = Modifier.weight(1.2f).height(34.dp),
                        contentPadding = PaddingValues(6.dp, 4.dp)
                    ) { Text("Reset") }

                    val sendMessageAction = remember(scope, repository, profile, context) {
                        SendMessageAction(scope, repository, profile, context)
                    }
                    OutlinedButton(
                        onClick = sendMessageAction,
                        modifier = Modifier.weight(1.25f).height(34.dp),
                        contentPadding = PaddingValues(6.dp, 4.dp)
                    ) { Text("Message") }

                    // Only the profile and the confirmation holder are passed here, with no
                    // repository, so this card cannot carry out a deletion itself. It only hands
                    // the profile to whatever reads deletingUserConfirm.
                    val deleteConfirmAction = remember(profile) {
                        DeleteConfirmAction(profile, deletingUserConfirm)
                    }
                    OutlinedButton(
                        onClick = deleteConfirmAction,
                        modifier = Modifier.height(34.dp),
                        contentPadding = PaddingValues(6.dp, 4.dp)
                    ) { Text("Delete") }
                }
            }
        }
    }
