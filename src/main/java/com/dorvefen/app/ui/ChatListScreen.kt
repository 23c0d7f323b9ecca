/*
 * Renders the chat list, the per-chat actions sheet, the new-chat sheet and the add-contact,
 * new-group and new-squad dialogs. The screen holds dialog state in remembered holders, reads
 * chats and users from the repository's flows and splits the chats into three folders. Every
 * change is handed to action helpers, launched in the screen's coroutine scope. The helpers
 * receive the state holders themselves, so they can close dialogs or reset inputs. The top-level
 * helpers pick a chat's peer, title and photo from the viewer's side.
 */
package com.dorvefen.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.Message
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.ui.components.UserAvatar
import com.dorvefen.app.ui.theme.WhatsAppGreen
import kotlinx.coroutines.launch

/**
 * Returns the first participant whose id differs from mine, or an empty string when there is none.
 * For example, participants ["a", "b"] seen by "b" give "a".
 */
internal fun chatPeerId(chat: Chat, myUid: String): String = chat.participantIds.firstOrNull { it != myUid }.orEmpty()

/** What a chat is called for me: the group's name, else the other participant's. */
internal fun chatTitle(chat: Chat, myUid: String): String =
    if (chat.isGroup) chat.groupName else chat.participantNames[chatPeerId(chat, myUid)].orEmpty().ifBlank { "Pookie Chat user" }

/**
 * Groups use their own photo URL; a direct chat uses the peer's entry in participantPhotos, or an
 * empty string when the peer has none.
 */
internal fun chatPhoto(chat: Chat, myUid: String): String =
    if (chat.isGroup) chat.groupPhotoUrl else chat.participantPhotos[chatPeerId(chat, myUid)].orEmpty()

/**
 * The chats tab: my chats, with the archived and the locked ones behind their chips; a long press
 * opens the chat's actions, the + button the new-chat sheet (contacts, add contact, group, Study Squad).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatListScreen(repository: DorvefenRepository, onChatSelected: (Chat) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val myUid = repository.currentUserId
    // The flow is remembered per user id, so a different signed-in user gets a fresh flow. Until
    // the first emission the list is empty and shows the "No chats yet" text.
    val chats by remember(myUid) { repository.chatsFlow }.collectAsState(initial = emptyList())
    // The user list feeds the new-chat sheet and both member dialogs.
    val users by repository.allUsersFlow.collectAsState(initial = emptyList())
    // The folder index is 0 for All, 1 for Archived and 2 for Locked, in the same order as the
    // chips built below.
    var folder by remember { mutableIntStateOf(0) }
    // A non-null value opens the actions sheet for that chat; setting it back to null closes the
    // sheet.
    var chatForActions by remember { mutableStateOf<Chat?>(null) }
    val showNewChatSheet = remember { mutableStateOf(false) }
    // This flag is passed to openDirectChatAction; while it is true the new-chat sheet shows a
    // progress bar.
    val isOpeningChat = remember { mutableStateOf(false) }
    // These dialog states stay as MutableState objects rather than delegated vars because the
    // action helpers take the holders as arguments.
    val showAddContactDialog = remember { mutableStateOf(false) }
    val newContactName = remember { mutableStateOf("") }
    val newContactPhone = remember { mutableStateOf("") }
    val showCreateGroupDialog = remember { mutableStateOf(false) }
    val groupNameInput = remember { mutableStateOf("") }
    val selectedGroupMemberIds = remember { mutableStateOf(emptySet<String>()) }
    val showCreateStudySquadDialog = remember { mutableStateOf(false) }
    val squadNameInput = remember { mutableStateOf("") }
    val squadGoalInput = remember { mutableStateOf("") }
    val selectedSquadMemberIds = remember { mutableStateOf(emptySet<String>()) }

    // A chat deleted for me stays off the list until a message newer than the deletion.
    val listed = chats.filter { it.lastMessageTimestamp.toDate().time > (it.clearedAtMs[myUid] ?: -1L) }
    val locked = listed.filter { it.isLocked }
    val archived = listed.filter { !it.isLocked && myUid in it.archivedBy }
    // An index other than 1 or 2 falls back to the All view: chats that are neither locked nor
    // archived by me.
    val shown = when (folder) {
        1 -> archived
        2 -> locked
        else -> listed.filter { !it.isLocked && myUid !in it.archivedBy }
    }
    Box(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chip's position becomes the folder index. The counts come from the
                    // already filtered lists, so chats hidden by clearing are not counted.
                    listOf("All", "Archived (${archived.size})", "Locked (${locked.size})").forEachIndexed { i, label ->
                        FilterChip(selected = folder == i, onClick = { folder = i }, label = { Text(label) })
                    }
                }
            }
            // The empty text depends on the folder: only All invites the user to start a chat.
            if (shown.isEmpty()) item {
                Text(if (folder == 0) "No chats yet. Tap + to start one." else "No chats here", Modifier.padding(24.dp), color = Color.Gray)
            }
            // Rows are keyed by chat id, and LazyColumn requires these keys to be distinct within
            // shown.
            items(shown, key = { it.id }) { chat ->
                ChatRow(chat, myUid, onClick = { onChatSelected(chat) }, onLongClick = { chatForActions = chat })
            }
        }
        FloatingActionButton(onClick = { showNewChatSheet.value = true }, Modifier.align(Alignment.BottomEnd).padding(16.dp)) {
            Icon(Icons.Filled.Add, contentDescription = "New chat")
        }
    }

    // The actions use the chat's id, or its chatId when id is empty. Each label reads the current
    // archive, lock and mute state, and that same pre-toggle flag is passed to the helper.
    chatForActions?.let { chat ->
        val chatIdToAct = chat.id.ifEmpty { chat.chatId }
        val isArchivedActive = myUid in chat.archivedBy
        val isMutedActive = myUid in chat.mutedBy
        // Builds the click handler for an action. The handler clears chatForActions first, so the
        // sheet closes at once, then runs the suspend action in the screen's scope. That scope is
        // cancelled if the screen leaves composition.
        val act: (suspend () -> Unit) -> () -> Unit = { action -> { chatForActions = null; scope.launch { action() } } }
        ModalBottomSheet(onDismissRequest = { chatForActions = null }) {
            Text(chatTitle(chat, myUid), Modifier.padding(horizontal = 16.dp), fontWeight = FontWeight.Bold)
            SheetAction(if (isArchivedActive) "Unarchive chat" else "Archive chat", act { ToggleChatArchive(repository, chatIdToAct, isArchivedActive, context) })
            SheetAction(if (chat.isLocked) "Unlock chat" else "Lock chat", act { ToggleChatLock(repository, chatIdToAct, chat.isLocked, context) })
            // Muting passes an empty peer id for groups and the other participant's id for direct
            // chats.
            SheetAction(if (isMutedActive) "Unmute notifications" else "Mute notifications", act {
                toggleMuteAction(repository, chatIdToAct, isMutedActive, if (chat.isGroup) "" else chatPeerId(chat, myUid), context)
            })
            // Clear and delete receive the whole Chat rather than the resolved id.
            SheetAction("Clear chat", act { clearChatAction(repository, chat, context) })
            SheetAction("Delete chat", act { deleteChatAction(repository, chat, context) })
        }
    }

    if (showNewChatSheet.value) {
        // Saved contacts first, matched on the last ten digits of the phone number.
        val savedPhones = remember { repository.getSavedDorvefenContacts().map { it.second.filter(Char::isDigit).takeLast(10) }.toSet() }
        // The first sort key is "not saved", and false sorts before true, so saved contacts come
        // first, then case-insensitive names. For example, "+1 (555) 123-4567" reduces to
        // "5551234567" for the match. The saved set is remembered only while the sheet stays open,
        // and it is rebuilt the next time the sheet opens.
        val contacts = users.sortedWith(compareBy({ it.phoneNumber.filter(Char::isDigit).takeLast(10) !in savedPhones }, { it.displayName.lowercase() }))
        ModalBottomSheet(onDismissRequest = { showNewChatSheet.value = false }) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                // The group and squad buttons close the sheet before opening their dialog.
                TextButton(onClick = { showNewChatSheet.value = false; showCreateGroupDialog.value = true }) { Text("New group") }
                TextButton(onClick = { showNewChatSheet.value = false; showCreateStudySquadDialog.value = true }) { Text("New Study Squad") }
                // Add contact leaves the sheet open underneath its dialog; the sheet's flag is
                // then handed to saveContactAction.
                TextButton(onClick = { showAddContactDialog.value = true }) { Text("Add contact") }
            }
            if (isOpeningChat.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            LazyColumn {
                items(contacts, key = { it.id }) { user ->
                    ListItem(
                        headlineContent = { Text(user.displayName) },
                        supportingContent = { Text(if (user.username.isNotBlank()) "@${user.username}" else user.phoneNumber) },
                        leadingContent = { UserAvatar(user.photoUrl, user.displayName, 40.dp) },
                        modifier = Modifier.clickable {
                            // Tapping a contact hands the scope, the progress flag and the sheet
                            // flag to openDirectChatAction.
                            openDirectChatAction(scope, isOpeningChat, repository, onChatSelected, context, showNewChatSheet, user)
                        }
                    )
                }
            }
        }
    }

    // Save is enabled when both raw fields are non-blank. On save, the phone is reduced to digits
    // and '+' before saveContactAction runs in a coroutine.
    if (showAddContactDialog.value) {
        AlertDialog(
            onDismissRequest = { showAddContactDialog.value = false },
            title = { Text("Add contact") },
            text = {
                Column {
                    OutlinedTextField(newContactName.value, { newContactName.value = it }, label = { Text("Name") }, singleLine = true)
                    OutlinedTextField(newContactPhone.value, { newContactPhone.value = it }, label = { Text("Phone number") }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val cleanPhone = newContactPhone.value.filter { it.isDigit() || it == '+' }
                        scope.launch {
                            saveContactAction(repository, cleanPhone, context, onChatSelected, newContactName, showAddContactDialog, showNewChatSheet, newContactPhone)
                        }
                    },
                    enabled = newContactName.value.isNotBlank() && newContactPhone.value.isNotBlank()
                ) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { showAddContactDialog.value = false }) { Text("Cancel") } }
        )
    }

    // The click and switch factories receive the row's current selection and the shared holder. On
    // create, the chosen ids are resolved against the current user list, so an id missing from
    // that list is dropped.
    if (showCreateGroupDialog.value) {
        MembersDialog(
            "New group", users, selectedGroupMemberIds.value,
            click = { isSelected, user -> ToggleGroupMemberClick(isSelected, user, selectedGroupMemberIds) },
            switch = { isSelected, user -> ToggleGroupMemberSwitch(isSelected, user, selectedGroupMemberIds) },
            onDismiss = { showCreateGroupDialog.value = false },
            onCreate = {
                val chosenMembers = users.filter { it.id in selectedGroupMemberIds.value }
                scope.launch {
                    // CreateGroupChatAction returns a function, and the trailing call runs it
                    // inside the launched coroutine.
                    CreateGroupChatAction(repository, chosenMembers, context, onChatSelected, groupNameInput, showCreateGroupDialog, selectedGroupMemberIds)()
                }
            }
        ) {
            // The group name lives in groupNameInput, which is passed to the create action along
            // with the dialog and selection holders.
            OutlinedTextField(groupNameInput.value, { groupNameInput.value = it }, label = { Text("Group name") }, singleLine = true)
        }
    }

    // This dialog mirrors the group dialog, with its own selection holder plus a name and a goal
    // field.
    if (showCreateStudySquadDialog.value) {
        MembersDialog(
            "New Study Squad", users, selectedSquadMemberIds.value,
            click = { isSelected, user -> ToggleSquadMemberClick(isSelected, user, selectedSquadMemberIds) },
            switch = { isSelected, user -> ToggleSquadMemberSwitch(isSelected, user, selectedSquadMemberIds) },
            onDismiss = { showCreateStudySquadDialog.value = false },
            onCreate = {
                val chosenMembers = users.filter { it.id in selectedSquadMemberIds.value }
                scope.launch {
                    // The squad name and goal holders go to CreateStudySquadAction, whose returned
                    // function is invoked in the coroutine.
                    CreateStudySquadAction(repository, chosenMembers, context, onChatSelected, squadNameInput, squadGoalInput,
                        showCreateStudySquadDialog, selectedSquadMemberIds)()
                }
            }
        ) {
            OutlinedTextField(squadNameInput.value, { squadNameInput.value = it }, label = { Text("Squad name") }, singleLine = true)
            OutlinedTextField(squadGoalInput.value, { squadGoalInput.value = it }, label = { Text("Study goal") }, singleLine = true)
        }
    }
}

/**
 * combinedClickable needs the experimental foundation opt-in; it gives each row both a tap and a
 * long press.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ChatRow(chat: Chat, myUid: String, onClick: () -> Unit, onLongClick: () -> Unit) {
    val title = chatTitle(chat, myUid)
    val isMuted = myUid in chat.mutedBy
    val unread = chat.unreadCounts[myUid] ?: 0L
    Row(
        Modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = onLongClick).padding(horizontal = 16.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        UserAvatar(chatPhoto(chat, myUid), title, 48.dp)
        Column(Modifier.weight(1f).padding(start = 8.dp)) {
            Text(title, Modifier.padding(start = 10.dp), fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A Message is built from the chat's last-message fields so the shared preview
            // composable can render it. The sender's name is looked up in participantNames, or
            // empty when that name is absent.
            MessagePreviewContent(
                Message(senderId = chat.lastMessageSenderId, senderName = chat.participantNames[chat.lastMessageSenderId].orEmpty(),
                    text = chat.lastMessage, mediaType = chat.lastMessageType),
                myUid, title
            )
        }
        // The mute and lock icons are drawn independently, so a chat can show both.
        if (isMuted) Icon(Icons.Filled.NotificationsOff, contentDescription = "Muted", tint = Color.Gray)
        if (chat.isLocked) Icon(Icons.Filled.Lock, contentDescription = "Locked", tint = Color.Gray)
        if (unread > 0) {
            Spacer(Modifier.width(6.dp))
            // A muted chat's badge is gray; otherwise it uses the theme's green.
            Badge(containerColor = if (isMuted) Color.Gray else WhatsAppGreen, contentColor = Color.White) { Text("$unread") }
        }
    }
}

/**
 * A clickable list row used for each entry in the actions sheet.
 */
@Composable
private fun SheetAction(label: String, onClick: () -> Unit) {
    ListItem(headlineContent = { Text(label) }, modifier = Modifier.clickable(onClick = onClick))
}

/** The create-group and create-squad dialog: its [fields], then every user with a checkbox. */
@Composable
private fun MembersDialog(
    title: String,
    users: List<UserProfile>,
    selected: Set<String>,
    click: (Boolean, UserProfile) -> () -> Unit,
    switch: (Boolean, UserProfile) -> (Boolean) -> Unit,
    onDismiss: () -> Unit,
    onCreate: () -> Unit,
    fields: @Composable () -> Unit
) {
    // The Create button is enabled only while at least one member is selected. Cancel and
    // dismissal both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                // The caller's input fields come first, above the member list.
                fields()
                Text("Members (${selected.size})", Modifier.padding(top = 8.dp), fontWeight = FontWeight.Bold)
                // The height cap of 280dp keeps a long user list scrollable inside the dialog.
                LazyColumn(Modifier.heightIn(max = 280.dp)) {
                    items(users, key = { it.id }) { user ->
                        val isSelected = user.id in selected
                        // The handlers are built during composition from this row's isSelected, so
                        // each toggle acts on the selection as last drawn.
                        Row(Modifier.fillMaxWidth().clickable(onClick = click(isSelected, user)), verticalAlignment = Alignment.CenterVertically) {
                            // The checkbox gets its own handler from switch, which receives the
                            // new checked value.
                            Checkbox(isSelected, onCheckedChange = switch(isSelected, user))
                            UserAvatar(user.photoUrl, user.displayName, 32.dp)
                            Text(user.displayName, Modifier.padding(start = 8.dp))
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onCreate, enabled = selected.isNotEmpty()) { Text("Create") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
