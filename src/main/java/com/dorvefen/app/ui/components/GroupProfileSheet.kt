/*
 * Renders a group's profile sheet and every dialog it opens, each shown or hidden by a remembered
 * flag or a remembered selection in this composable. The group record comes live from the
 * repository's chat list and falls back to the passed chat until it appears there. isAdmin and
 * canEditInfo are derived from it on every recomposition, so controls enable and disable as admin
 * rights or settings change. Click handlers go through act, which launches each suspend action in
 * the composition's scope. The small composables after it are shared row, badge and dialog pieces,
 * also used by the contact sheet.
 */
package com.dorvefen.app.ui.components

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.ui.theme.WhatsAppGreen
import com.dorvefen.app.ui.theme.WhatsAppTeal
import com.dorvefen.app.util.QrCodeHelper
import kotlinx.coroutines.launch

/**
 * The dialog lists these in this order, and the picked string is passed on exactly as written
 * here.
 */
internal val disappearingTimerOptions = listOf("Off", "24 hours", "7 days", "90 days")

/** The disappearing-timer choices of the profile sheets; [onPick] gets the option tapped. */
@Composable
internal fun DisappearingTimerDialog(onDismiss: () -> Unit, onPick: (String) -> Unit) {
    // Picking an option does not close the dialog; each caller hides it inside onPick.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Disappearing messages") },
        text = { Column { disappearingTimerOptions.forEach { opt -> ProfileSheetRow(opt) { onPick(opt) } } } },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

/**
 * The group's profile: its info, settings, members, starred and media messages, exit and delete.
 * Admins (and everyone while info is not admins-only) edit the info; only admins manage members.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupProfileSheet(repository: DorvefenRepository, chat: Chat, onDismiss: () -> Unit, onGroupExited: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val currentUid = repository.currentUserId
    // The group key is id, or chatId when id is empty. It picks the message flow and finds the
    // live chat.
    val chatId = chat.id.ifEmpty { chat.chatId }
    // Keying remember on currentUid keeps one chats flow across recompositions, so collection is
    // not restarted each frame.
    val chats by remember(currentUid) { repository.chatsFlow }.collectAsState(initial = emptyList())
    val users by repository.allUsersFlow.collectAsState(initial = emptyList())
    // Keying on chatId gives a different group a new message flow rather than reusing the old one.
    val messages by remember(chatId) { repository.messagesFlow(chatId) }.collectAsState(initial = emptyList())
    // Until the chat list contains this id, the passed chat is used, so the sheet draws at once,
    // possibly with older data.
    val liveChat = chats.firstOrNull { it.id == chatId } ?: chat
    // This equals chatId whenever liveChat is the passed chat or a list entry with a non-empty id.
    val resolvedGroupId = liveChat.id.ifEmpty { liveChat.chatId }
    val showAddMemberDialog = remember { mutableStateOf(false) }
    val showInviteDialog = remember { mutableStateOf(false) }
    val selectedMemberForAction = remember { mutableStateOf<UserProfile?>(null) }
    val memberTagTarget = remember { mutableStateOf<UserProfile?>(null) }
    val tagInput = remember { mutableStateOf("") }
    val showEditGroupInfoDialog = remember { mutableStateOf(false) }
    val groupNameInput = remember { mutableStateOf("") }
    val groupDescInput = remember { mutableStateOf("") }
    val isUpdatingPhoto = remember { mutableStateOf(false) }
    val pendingGroupCropBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val showTimerDialog = remember { mutableStateOf(false) }
    val showExitConfirmDialog = remember { mutableStateOf(false) }
    val showDeleteConfirmDialog = remember { mutableStateOf(false) }
    // A cancelled pick yields a null uri and does nothing. Otherwise the decoded bitmap lands in
    // pendingGroupCropBitmap, which opens the crop dialog below.
    val pickIcon = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { loadCropBitmapAction(context, uri, pendingGroupCropBitmap) }
    }

    // Admin status is read from the live chat, so it follows promotions and demotions without
    // reopening the sheet.
    val isAdmin = currentUid in liveChat.groupAdminIds
    // Admins can always edit info; other members can only while onlyAdminsCanEditInfo is false.
    // For example, a non-admin gets true when the flag is false and false when it is true.
    val canEditInfo = isAdmin || !liveChat.onlyAdminsCanEditInfo
    // Each participant id resolves to the first of these that exists: a profile from allUsersFlow,
    // the cached own profile when the ids match, or a minimal profile built from the chat's stored
    // name and photo. A blank stored name becomes Member, so every participant still gets a row.
    // The list is then sorted by the comparator chain built from the chat and currentUid.
    val members = liveChat.participantIds.map { id ->
        users.firstOrNull { it.id == id } ?: repository.cachedMyProfile?.takeIf { it.id == id }
            ?: UserProfile(id = id, displayName = liveChat.participantNames[id].orEmpty().ifBlank { "Member" }, photoUrl = liveChat.participantPhotos[id].orEmpty())
    }.sortedWith(DisplayNameComparator(CurrentUserFirstComparator(AdminFirstComparator(liveChat), currentUid)))
    // A message is kept if the current user starred it or if its mediaType is one of the four
    // listed. Media and polls therefore appear from every sender, whether starred or not.
    val savedMessages = messages.filter { currentUid in it.starredBy || it.mediaType in listOf("image", "video", "document", "poll") }
    // act turns a suspend action into a click handler that launches a new coroutine on each click,
    // so repeated taps run the action again.
    val act: (suspend () -> Unit) -> () -> Unit = { action -> { scope.launch { action() } } }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        LazyColumn {
            item {
                Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    UserAvatar(liveChat.groupPhotoUrl, liveChat.groupName, 88.dp)
                    if (isUpdatingPhoto.value) LinearProgressIndicator(Modifier.padding(top = 6.dp))
                    Text(liveChat.groupName, fontWeight = FontWeight.Bold, fontSize = 20.sp)
                    if (liveChat.groupDescription.isNotBlank()) Text(liveChat.groupDescription, color = Color.Gray)
                    Text("Group · ${members.size} members", color = Color.Gray, fontSize = 12.sp)
                }
            }
            // The inputs are copied from the live chat when the row is clicked, so the edit dialog
            // opens with the current name and description.
            if (canEditInfo) {
                item {
                    ProfileSheetRow("Edit group info") {
                        groupNameInput.value = liveChat.groupName
                        groupDescInput.value = liveChat.groupDescription
                        showEditGroupInfoDialog.value = true
                    }
                }
                item { ProfileSheetRow("Change group icon") { pickIcon.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) } }
            }
            // Everyone sees this row, but only members with canEditInfo can open the picker; for
            // others the tap does nothing.
            item { ProfileSheetRow("Disappearing messages: ${liveChat.disappearingTimer}") { if (canEditInfo) showTimerDialog.value = true } }
            item {
                // Every member sees these three switches, but only admins can toggle them. Their
                // checked state comes from liveChat, so a switch moves only after the change comes
                // back through chatsFlow.
                ProfileSettingRow("Require admin approval", liveChat.requireAdminApproval, isAdmin) {
                    scope.launch { applyGroupRequireApproval(repository, resolvedGroupId, it) }
                }
            }
            item {
                ProfileSettingRow("Only admins can edit group info", liveChat.onlyAdminsCanEditInfo, isAdmin) {
                    // This helper gets liveChat rather than resolvedGroupId and works out the
                    // group key itself.
                    scope.launch { applyGroupInfoPermission(repository, liveChat, it) }
                }
            }
            item {
                ProfileSettingRow("Only admins can send messages", liveChat.onlyAdminsCanMessage, isAdmin) {
                    scope.launch { applyGroupMessagingPermission(repository, liveChat, it, context) }
                }
            }
            item { Text("${members.size} members", Modifier.padding(16.dp, 12.dp, 16.dp, 4.dp), fontWeight = FontWeight.Bold) }
            if (isAdmin) item { ProfileSheetRow("Add member") { showAddMemberDialog.value = true } }
            if (isAdmin) item { ProfileSheetRow("Invite via link") { showInviteDialog.value = true } }
            // The req_ prefix stops a requester's uid from clashing with a member key, which is
            // the plain id, because keys must be unique across the whole LazyColumn.
            if (isAdmin) items(liveChat.pendingJoinRequests, key = { "req_" + it }) { uid ->
                ListItem(headlineContent = { Text(liveChat.pendingJoinRequestNames[uid].orEmpty().ifBlank { "Member" }) },
                    supportingContent = { Text("Asks to join") },
                    trailingContent = {
                        Row {
                            // The buttons stay until the uid leaves pendingJoinRequests in the
                            // live chat. Taps made before then launch further calls.
                            TextButton(onClick = act { repository.answerGroupJoinRequest(liveChat, uid, true) }) { Text("Approve") }
                            TextButton(onClick = act { repository.answerGroupJoinRequest(liveChat, uid, false) }) { Text("Decline") }
                        }
                    })
            }
            items(members, key = { it.id }) { member ->
                Column(Modifier.clickable(enabled = isAdmin && member.id != currentUid) { selectedMemberForAction.value = member }) {
                    MemberProfileColumn(
                        member, member.isOnline, member.id in liveChat.mutedMemberIds, member.id in liveChat.groupAdminIds,
                        member.id == currentUid, liveChat.memberTags[member.id].orEmpty()
                    )
                }
            }
            if (savedMessages.isNotEmpty()) {
                item { Text("Starred and media", Modifier.padding(16.dp, 12.dp, 16.dp, 4.dp), fontWeight = FontWeight.Bold) }
                // The m_ prefix keeps message keys apart from member ids and request keys.
                items(savedMessages, key = { "m_" + it.id }) { GroupProfileSheetMessageRow(it, currentUid) }
            }
            item { ProfileSheetRow("Exit group", Color.Red) { showExitConfirmDialog.value = true } }
            // Every member sees Exit, but only admins see Delete.
            if (isAdmin) item { ProfileSheetRow("Delete group", Color.Red) { showDeleteConfirmDialog.value = true } }
        }
    }

    if (showAddMemberDialog.value) {
        // The candidates are known users whose id is not yet in participantIds. They are
        // recomputed each time the dialog recomposes.
        val candidates = users.filter { it.id !in liveChat.participantIds }
        AlertDialog(
            onDismissRequest = { showAddMemberDialog.value = false },
            title = { Text("Add member") },
            text = {
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    items(candidates, key = { it.id }) { user ->
                        Row(Modifier.fillMaxWidth().clickable(onClick = AddMemberAction(scope, repository, liveChat, user, context, showAddMemberDialog))
                            .padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            UserAvatar(user.photoUrl, user.displayName, 36.dp)
                            Text(user.displayName, Modifier.padding(start = 10.dp))
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showAddMemberDialog.value = false }) { Text("Close") } }
        )
    }

    // The QR payload and the web link are built from the same resolvedGroupId and the chat's
    // inviteCode.
    if (showInviteDialog.value) InviteLinkDialog("Invite to ${liveChat.groupName}", QrCodeHelper.buildGroupInvitePayload(resolvedGroupId, liveChat.inviteCode),
        QrCodeHelper.buildGroupInviteWebLink(resolvedGroupId, liveChat.inviteCode)) { showInviteDialog.value = false }

    // The action dialog shows while a member is selected, and setting the selection to null closes
    // it. The admin and mute labels read the live chat, so they show the current state.
    selectedMemberForAction.value?.let { target ->
        val isTargetAdmin = target.id in liveChat.groupAdminIds
        val isTargetMuted = target.id in liveChat.mutedMemberIds
        AlertDialog(
            onDismissRequest = { selectedMemberForAction.value = null },
            title = { Text(target.displayName) },
            text = {
                Column {
                    ProfileSheetRow(if (isTargetAdmin) "Dismiss as admin" else "Make group admin",
                        onClick = act { setGroupAdminAction(repository, liveChat, target, isTargetAdmin, context, selectedMemberForAction) })
                    ProfileSheetRow(if (isTargetMuted) "Unmute member" else "Mute member",
                        onClick = act { toggleMuteMemberAction(repository, liveChat, target, isTargetMuted, context, selectedMemberForAction) })
                    // Any existing tag seeds the tag input, or an empty one if there is none.
                    // Setting memberTagTarget and clearing the selection swaps the action dialog
                    // for the tag dialog.
                    ProfileSheetRow("Set member tag") {
                        tagInput.value = liveChat.memberTags[target.id].orEmpty()
                        memberTagTarget.value = target
                        selectedMemberForAction.value = null
                    }
                    ProfileSheetRow("Remove from group", Color.Red,
                        act { removeMemberAction(repository, liveChat, target, context, selectedMemberForAction) })
                }
            },
            confirmButton = { TextButton(onClick = { selectedMemberForAction.value = null }) { Text("Cancel") } }
        )
    }

    // The tag dialog shows while memberTagTarget is set. SaveMemberTagAction gets that state
    // together with the group id and the typed tag.
    memberTagTarget.value?.let { activeTagTarget ->
        ProfileTextDialog("Member tag", listOf("Tag" to tagInput), onDismiss = { memberTagTarget.value = null },
            onSave = act { SaveMemberTagAction(repository, resolvedGroupId, activeTagTarget, context, tagInput, memberTagTarget).invoke() })
    }

    // The name and description inputs were seeded when Edit group info was tapped, so closing and
    // reopening restores the live values.
    if (showEditGroupInfoDialog.value) {
        ProfileTextDialog("Edit group info", listOf("Group name" to groupNameInput, "Description" to groupDescInput),
            onDismiss = { showEditGroupInfoDialog.value = false },
            onSave = act { GroupUpdateSaveAction(repository, liveChat, context, groupNameInput, groupDescInput, showEditGroupInfoDialog).invoke() })
    }

    // Clearing the pending bitmap first closes the crop dialog. isUpdatingPhoto is set before the
    // launch, so the progress bar appears at once, and updateGroupIcon receives that flag.
    pendingGroupCropBitmap.value?.let { bmp ->
        ImageCropEditDialog(bmp, isCircularAvatar = true, onDismiss = { pendingGroupCropBitmap.value = null }, onConfirm = { editedBmp, _ ->
            pendingGroupCropBitmap.value = null
            isUpdatingPhoto.value = true
            scope.launch { updateGroupIcon(repository, liveChat, context, editedBmp, isUpdatingPhoto) }
        })
    }

    // The group timer goes through setDisappearingTimer with resolvedGroupId, unlike the contact
    // sheet's per-chat helper.
    if (showTimerDialog.value) DisappearingTimerDialog(onDismiss = { showTimerDialog.value = false }) { opt ->
        showTimerDialog.value = false
        scope.launch { setDisappearingTimer(repository, resolvedGroupId, opt, context) }
    }

    // The exit action gets its dialog flag and onGroupExited, so it decides when the dialog closes
    // and when the caller hears of it.
    if (showExitConfirmDialog.value) {
        ProfileConfirmDialog("Exit group?", "Exit", { showExitConfirmDialog.value = false },
            act { ExitGroupAction(repository, liveChat, currentUid, onGroupExited, showExitConfirmDialog).invoke() })
    }

    // The delete action likewise gets its flag and onGroupExited. Cancel only clears the flag.
    if (showDeleteConfirmDialog.value) {
        ProfileConfirmDialog("Delete this group for everyone?", "Delete", { showDeleteConfirmDialog.value = false },
            act { DeleteGroupAction(repository, liveChat, onGroupExited, showDeleteConfirmDialog).invoke() })
    }
}

@Composable
internal fun MemberTagContent(text: String) {
    // A small bold teal label for a member's tag, padded to sit as a chip.
    Text(text, Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = WhatsAppTeal, fontSize = 10.sp, fontWeight = FontWeight.Bold)
}

@Composable
internal fun AdminBadgeContent() {
    // The same sizing as the tag label, but with fixed text and the green theme color.
    Text("Admin", Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = WhatsAppGreen, fontSize = 10.sp, fontWeight = FontWeight.Bold)
}

@Composable
internal fun ProfileSheetRow(label: String, color: Color = Color.Unspecified, onClick: () -> Unit) {
    // The whole ListItem is the click target. The default Unspecified color lets the label take
    // the surrounding text color.
    ListItem(headlineContent = { Text(label, color = color) }, modifier = Modifier.clickable(onClick = onClick))
}

/** A labelled switch; the whole row toggles, and only while [enabled]. */
@Composable
internal fun ProfileSettingRow(label: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    // The Switch gets a null onCheckedChange, so it only draws the state. The toggleable modifier
    // takes the taps and reports the row as a switch, so there is one touch target rather than
    // two.
    ListItem(
        headlineContent = { Text(label) },
        trailingContent = { Switch(checked, onCheckedChange = null, enabled = enabled) },
        modifier = Modifier.toggleable(checked, enabled = enabled, role = Role.Switch, onValueChange = onChange)
    )
}

@Composable
internal fun ProfileTextDialog(title: String, fields: List<Pair<String, MutableState<String>>>, onDismiss: () -> Unit, onSave: () -> Unit) {
    // Fields edit the caller's MutableStates directly, so typed text stays in them after Cancel.
    // Neither button closes the dialog by itself; onSave and onDismiss must do it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Column { fields.forEach { (label, state) -> OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }) } } },
        confirmButton = { TextButton(onClick = onSave) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

@Composable
internal fun ProfileConfirmDialog(title: String, confirmLabel: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // The dialog has no body text and a red confirm label. It stays open until a callback clears
    // the caller's flag.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel, color = Color.Red) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
