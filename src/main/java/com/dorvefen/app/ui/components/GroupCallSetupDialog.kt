/*
 * Shows a confirmation dialog for ringing a group call: it builds the list of the other chat
 * members, lets the user tick who gets rung, and hands the ticked ids to onStartGroupCall. Member
 * profiles are looked up in allUsers by id. An unknown id falls back to a profile built from the
 * chat's stored names and photos. The selection lives in one snapshot state list that the rows,
 * the counter and the Ring button all read, so toggling a single checkbox updates all of them. The
 * dialog never hides itself; onDismiss and onStartGroupCall only report the user's choice, and the
 * caller decides when to close it.
 */
package com.dorvefen.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.ui.theme.whatsAppGreen

/**
 * callType only picks the title icon: "video" shows a camera, and any other string shows a phone.
 */
@Composable
fun GroupCallSetupDialog(
    chat: Chat,
    callType: String,
    allUsers: List<UserProfile>,
    currentUid: String,
    onDismiss: () -> Unit,
    onStartGroupCall: (selectedParticipantIds: List<String>) -> Unit
) {
    // Resolve member profiles (excluding the caller)
    val usersById = remember(allUsers) { allUsers.associateBy { it.id } }
    // Keyed on participantIds, the lookup map and currentUid, so the list is rebuilt only when one
    // of these changes. Blank ids and the caller's own id are dropped, and duplicates collapse;
    // for example ["a","me","a",""] with currentUid "me" gives the single member "a". A uid
    // missing from allUsers still appears, named from participantNames or else "Member".
    val members = remember(chat.participantIds, usersById, currentUid) {
        chat.participantIds
            .filter { it.isNotBlank() && it != currentUid }
            .distinct()
            .map { uid ->
                usersById[uid] ?: UserProfile(
                    id = uid,
                    displayName = chat.participantNames[uid] ?: "Member",
                    photoUrl = chat.participantPhotos[uid] ?: ""
                )
            }
    }

    // Start with everyone selected; a profile or presence change of a member keeps the choice.
    val selectedIds = remember(chat.id, members.map { it.id }) { mutableStateListOf<String>().apply { addAll(members.map { it.id }) } }

    // Tapping outside the dialog or pressing back calls onDismiss, the same as the Cancel button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    if (callType == "video") Icons.Default.Videocam else Icons.Default.Call,
                    contentDescription = null,
                    tint = whatsAppGreen,
                    modifier = Modifier.size(22.dp)
                )
                Spacer(Modifier.width(8.dp))
                Column {
                    Text("Ring Group Members", fontWeight = FontWeight.Bold, fontSize = 17.sp)
                    Text(
                        chat.groupName.ifBlank { "Group Call" },
                        fontSize = 12.sp,
                        color = Color.Gray
                    )
                }
            }
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth().testTag("group_call_setup_dialog")) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Both numbers are read from state, so the counter follows every toggle; with
                    // three members and one of them unticked, it reads (2/3).
                    Text(
                        "Choose who gets rung (${selectedIds.size}/${members.size})",
                        fontSize = 12.sp,
                        color = Color.Gray,
                        fontWeight = FontWeight.Medium
                    )
                    Row {
                        // Clearing before re-adding keeps each id in the list once; adding onto a
                        // partial selection would duplicate ids and inflate both counters.
                        TextButton(onClick = {
                            selectedIds.clear()
                            selectedIds.addAll(members.map { it.id })
                        }) { Text("All", fontSize = 12.sp) }
                        TextButton(onClick = { selectedIds.clear() }) { Text("None", fontSize = 12.sp) }
                    }
                }
                HorizontalDivider()
                Spacer(Modifier.height(6.dp))

                // With no other members, the selection also starts empty, so the Ring button stays
                // disabled.
                if (members.isEmpty()) {
                    Text(
                        "No other members in this group yet.",
                        fontSize = 13.sp,
                        color = Color.Gray,
                        modifier = Modifier.padding(vertical = 16.dp)
                    )
                } else {
                    // Capping the height at 280dp makes long groups scroll inside the dialog
                    // instead of pushing the buttons out of view.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 280.dp)
                    ) {
                        // The key ties each row to its member id; the distinct() above keeps these
                        // keys unique, which LazyColumn requires.
                        items(members, key = { it.id }) { member ->
                            val checked = member.id in selectedIds
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // checked was read during this composition, so the tap
                                        // flips the current state; the row then recomposes with
                                        // the new value.
                                        if (checked) selectedIds.remove(member.id)
                                        else selectedIds.add(member.id)
                                    }
                                    .padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The online dot is turned off here, so presence is not shown in
                                // this list.
                                UserAvatar(
                                    photoUrl = member.photoUrl,
                                    name = member.displayName,
                                    showOnlineDot = false,
                                    size = 36.dp
                                )
                                Spacer(Modifier.width(12.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        member.displayName,
                                        fontWeight = FontWeight.SemiBold,
                                        fontSize = 14.sp
                                    )
                                    // The second line shows the member's email, or their phone
                                    // number when the email is empty.
                                    Text(member.email.ifEmpty { member.phoneNumber }, fontSize = 12.sp, color = Color.Gray)
                                }
                                // onCheckedChange receives the new state, so add only runs when
                                // the box was unticked, and no id is added twice.
                                Checkbox(
                                    checked = checked,
                                    onCheckedChange = {
                                        if (it) selectedIds.add(member.id)
                                        else selectedIds.remove(member.id)
                                    },
                                    colors = CheckboxDefaults.colors(checkedColor = whatsAppGreen)
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onStartGroupCall(selectedIds.toList()) },
                modifier = Modifier.testTag("confirm_group_call_button"),
                enabled = selectedIds.isNotEmpty(),
                colors = ButtonDefaults.buttonColors(containerColor = whatsAppGreen)
            ) {
                // The label counts the ticked members, so the user sees how many people will be
                // rung before confirming.
                Text(
                    "Ring (${selectedIds.size})",
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    )
}
