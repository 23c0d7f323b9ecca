/*
 * Builds a modal bottom sheet that shows who has read, received or not yet received one group
 * message. It splits the chat's members into three disjoint groups: read, delivered but not read,
 * and pending. The read and delivered groups come from the message's receipt lists and timestamp
 * maps; pending is whatever is left of the participants once the sender is removed. Each id is
 * turned into a display row by resolveRow, which prefers the loaded profile and falls back to the
 * chat's cached names and photos. ReceiptMemberItem then draws each row. All derived lists sit in
 * remember blocks keyed on their inputs, so they are rebuilt only when those inputs change.
 */
package com.dorvefen.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.Message
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.ui.theme.LocalDorvefenDarkTheme
import com.dorvefen.app.ui.theme.WhatsAppCheckBlue
import com.dorvefen.app.ui.theme.WhatsAppGreen
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The opt-in is needed because ModalBottomSheet and rememberModalBottomSheetState are experimental
 * Material3 APIs. The function keeps no visibility state, so the caller must stop composing it
 * once onDismiss fires.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupMessageInfoSheet(
    message: Message,
    chat: Chat,
    allUsers: List<UserProfile>,
    currentUid: String,
    onDismiss: () -> Unit
) {
    val isDark = LocalDorvefenDarkTheme.current
    // The formatter is remembered so one SimpleDateFormat instance serves every row across
    // recompositions. It uses the default locale, so month names and the AM/PM marker follow the
    // device.
    val timeFmt = remember { SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault()) }
    // associateBy keeps the last profile when two profiles share an id, and the map is rebuilt
    // only when allUsers changes.
    val usersById = remember(allUsers) { allUsers.associateBy { it.id } }
    // skipPartiallyExpanded opens the sheet straight to full height instead of stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Everyone in the group except the sender
    val targetMemberIds = remember(chat.participantIds, message.senderId, currentUid) {
        // Blank ids are dropped, and the size of this list is the recipient count shown under the
        // preview. currentUid is a remember key but is not filtered out, so the viewer counts as a
        // recipient unless they sent the message.
        chat.participantIds.filter { it.isNotBlank() && it != message.senderId }
    }
    // An id counts as read if it is in readBy or has a readTimestamps entry. The set merges
    // duplicates between the two sources.
    val readIdsSet = remember(message.readBy, message.readTimestamps) {
        (message.readBy + message.readTimestamps.keys)
            .filter { it.isNotBlank() && it != message.senderId }
            .toSet()
    }
    // Members who received the message but have not read it yet
    val deliveredOnlyIds = remember(message.deliveredTo, message.deliveredTimestamps, readIdsSet) {
        (message.deliveredTo + message.deliveredTimestamps.keys)
            .filter { it.isNotBlank() && it != message.senderId && it !in readIdsSet }
            .distinct()
    }
    // Pending is every recipient in neither earlier group. For example, with participants A, B, C
    // and D, sender A, readBy [B] and deliveredTo [B, C], read is {B}, delivered-only is [C] and
    // pending is [D].
    val pendingIds = remember(targetMemberIds, readIdsSet, deliveredOnlyIds) {
        targetMemberIds.filter { uid -> uid !in readIdsSet && uid !in deliveredOnlyIds }
    }

    // Newest receipts first
    val readRows = remember(readIdsSet, message.readTimestamps, usersById, chat) {
        // A read id with no timestamp gets 0L. That puts it last in the descending sort and later
        // shows the label "Read" instead of a time.
        readIdsSet.map { uid ->
            resolveRow(usersById, chat, uid, message.readTimestamps[uid] ?: 0L)
        }.sortedByDescending { it.timestampMs }
    }
    val deliveredRows = remember(deliveredOnlyIds, message.deliveredTimestamps, usersById, chat) {
        // Same as the read rows: a missing delivery time becomes 0L, which sorts last and is shown
        // as a check mark instead of a time.
        deliveredOnlyIds.map { uid ->
            resolveRow(usersById, chat, uid, message.deliveredTimestamps[uid] ?: 0L)
        }.sortedByDescending { it.timestampMs }
    }
    val pendingRows = remember(pendingIds, usersById, chat) {
        // Pending rows keep participant order and carry no timestamp.
        pendingIds.map { uid -> resolveRow(usersById, chat, uid, 0L) }
    }

    // A swipe, a scrim tap and the Close button all end up calling onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        // The test tag lets UI tests find the sheet's content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 6.dp)
                .testTag("group_message_info_sheet")
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Message Info",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
                TextButton(onClick = onDismiss) { Text("Close") }
            }

            // The card background depends only on the theme flag from LocalDorvefenDarkTheme.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = if (isDark) Color(0xFF202C33) else Color(0xFFF0F2F5)
            ) {
                Column(Modifier.padding(12.dp)) {
                    // The branches are checked in order. A poll shows its question, or the text if
                    // the question is blank. Otherwise non-blank text is shown, with " (edited)"
                    // added when flagged. Otherwise the media type is capitalised in brackets, so
                    // "image" becomes "[Image]".
                    val previewText = when {
                        message.mediaType == "poll" ->
                            "📊 Poll: " + message.pollQuestion.ifBlank { message.text }
                        message.text.isNotBlank() ->
                            message.text + if (message.isEdited) " (edited)" else ""
                        else ->
                            "[" + message.mediaType.replaceFirstChar { it.uppercase() } + "]"
                    }
                    Text(
                        previewText,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(4.dp))
                    // The timestamp is held in seconds, so it is multiplied by 1000 for Date. A
                    // value of zero or less shows "Just now" instead of a time.
                    val sentText = if (message.timestamp.seconds > 0)
                        timeFmt.format(Date(message.timestamp.seconds * 1000))
                    else "Just now"
                    // The recipient count is targetMemberIds.size. It is not the sum of the three
                    // section counts.
                    Text(
                        "Sent $sentText • ${targetMemberIds.size} recipients",
                        color = Color.Gray,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            // Capping the height at 420dp makes a long member list scroll inside the sheet instead
            // of stretching it.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                item {
                    Row(
                        modifier = Modifier.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            Icons.Default.DoneAll,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = WhatsAppCheckBlue
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "Read by (${readRows.size})",
                            color = WhatsAppCheckBlue,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                if (readRows.isEmpty()) {
                    item {
                        Text(
                            "No one has read this yet",
                            modifier = Modifier.padding(start = 26.dp, bottom = 6.dp),
                            color = Color.Gray,
                            fontSize = 12.sp
                        )
                    }
                } else {
                    // Each section prefixes its keys so that keys stay unique across the whole
                    // LazyColumn, even though the same uid format is used in every section.
                    items(readRows.size, key = { "read_" + readRows[it].uid }) { index ->
                        ReceiptMemberItem(
                            row = readRows[index],
                            tag = "Read",
                            statusText = timeFmt.format(Date(readRows[index].timestampMs)).let {
                                // The timestamp is formatted first and then replaced by "Read"
                                // when it is zero or less, so the 0L placeholder is never shown as
                                // a time.
                                if (readRows[index].timestampMs <= 0L) "Read" else it
                            },
                            statusColor = WhatsAppCheckBlue
                        )
                    }
                }

                item { HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp)) }

                item {
                    Row(
                        modifier = Modifier.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            Icons.Default.DoneAll,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = WhatsAppGreen
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "Delivered to (${deliveredRows.size})",
                            color = WhatsAppGreen,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                if (deliveredRows.isEmpty()) {
                    item {
                        Text(
                            if (readRows.isNotEmpty() && pendingRows.isEmpty()) "All recipients have read it"
                            else "No pending deliveries recorded",
                            modifier = Modifier.padding(start = 26.dp, bottom = 6.dp),
                            color = Color.Gray,
                            fontSize = 12.sp
                        )
                    }
                } else {
                    items(deliveredRows.size, key = { "del_" + deliveredRows[it].uid }) { index ->
                        ReceiptMemberItem(
                            row = deliveredRows[index],
                            tag = "",
                            statusText = timeFmt.format(Date(deliveredRows[index].timestampMs)).let {
                                // Rows without a delivery time show the double-check text in place
                                // of a formatted time.
                                if (deliveredRows[index].timestampMs <= 0L) "✓✓" else it
                            },
                            statusColor = WhatsAppGreen
                        )
                    }
                }

                // The Remaining section, with its divider and header, appears only when someone is
                // pending. The read and delivered sections always render, even when empty.
                if (pendingRows.isNotEmpty()) {
                    item { HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp)) }
                    item {
                        Row(
                            modifier = Modifier.padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                Icons.Default.Schedule,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = Color.Gray
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                "Remaining (${pendingRows.size})",
                                color = Color.Gray,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                    // Pending rows have no timestamp, so the status is the fixed word "Pending".
                    items(pendingRows.size, key = { "pend_" + pendingRows[it].uid }) { index ->
                        ReceiptMemberItem(
                            row = pendingRows[index],
                            tag = "",
                            statusText = "Pending",
                            statusColor = Color.Gray
                        )
                    }
                }
            }

            Spacer(Modifier.height(10.dp))
        }
    }
}

// Profile data wins; the chat's cached participant info is the fallback
private fun resolveRow(
    usersById: Map<String, UserProfile>,
    chat: Chat,
    uid: String,
    timestampMs: Long
): GroupMemberReceiptRow {
    val profile = usersById[uid]
    // The name falls back in three steps, skipping blanks: profile displayName, then the chat's
    // participantNames entry, then "Member". For example, a uid with no profile and a blank cached
    // name shows "Member".
    val displayName = profile?.displayName?.takeIf { it.isNotBlank() }
        ?: chat.participantNames[uid]?.takeIf { it.isNotBlank() }
        ?: "Member"
    // The username is trimmed and is empty when there is no profile. The photo uses a non-blank
    // profile URL, then the chat's participantPhotos entry, then an empty string.
    return GroupMemberReceiptRow(
        uid = uid,
        displayName = displayName,
        username = profile?.username?.trim().orEmpty(),
        photoUrl = profile?.photoUrl?.takeIf { it.isNotBlank() }
            ?: chat.participantPhotos[uid]
            ?: "",
        timestampMs = timestampMs
    )
}

@Composable
private fun ReceiptMemberItem(
    row: GroupMemberReceiptRow,
    tag: String,
    statusText: String,
    statusColor: Color
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        UserAvatar(photoUrl = row.photoUrl, name = row.displayName, size = 38.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A weight without fill lets the name take only the width it needs, shrinking and
                // ellipsizing only when the tag chip would otherwise be pushed off the row.
                Text(
                    row.displayName,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false)
                )
                // Of the callers here, only the read rows pass a non-blank tag. The chip is always
                // green whatever statusColor is.
                if (tag.isNotBlank()) {
                    Spacer(Modifier.width(6.dp))
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = WhatsAppGreen.copy(alpha = 0.14f)
                    ) {
                        Text(
                            tag,
                            modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
                            color = WhatsAppGreen,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            // The @username line is left out when the username is blank, so such rows show just
            // the name.
            if (row.username.isNotBlank()) {
                Text("@${row.username}", color = Color.Gray, fontSize = 11.sp)
            }
        }
        Spacer(Modifier.width(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Every row shows the same single check icon. Only its tint and the text next to it
            // differ between sections.
            Icon(
                Icons.Default.Check,
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = statusColor
            )
            Spacer(Modifier.width(3.dp))
            Text(
                statusText,
                color = statusColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
