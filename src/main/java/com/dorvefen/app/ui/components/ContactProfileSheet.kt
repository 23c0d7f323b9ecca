/*
 * Shows a bottom sheet for one contact, where the repository supplies the live chat list and block
 * list and remembered states hold the fields being edited. The fields start from the passed
 * profile. On open, a one-off fetch replaces about and phone with the fetched copy but leaves the
 * name alone. Save, mute, block and the timer each launch a suspend helper in the composition's
 * scope. currentName is set only after the save helper returns, so the header and the block label
 * show the last saved name, not the text being typed.
 */
package com.dorvefen.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.ui.isContactOf
import com.dorvefen.app.ui.showsTo
import kotlinx.coroutines.launch

/** A contact's profile: the name, about and phone I keep for them, mute, the disappearing timer and block. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactProfileSheet(repository: DorvefenRepository, user: UserProfile, chatId: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val myUid = repository.currentUserId
    // Keying remember on myUid keeps the same flow across recompositions, so collection is not
    // restarted each time. Until the first emission the list is empty, so liveChat is null, mute
    // reads false and the timer row shows Off.
    val chats by remember(myUid) { repository.chatsFlow }.collectAsState(initial = emptyList())
    // collectAsState with no initial value reads the current value of a StateFlow at once, so the
    // block state is known on the first frame.
    val blockedUsers by repository.blockedUsersFlow.collectAsState()
    // The chat is matched on id only. A chat missing from the list leaves every chat-based control
    // at its default.
    val liveChat = chats.firstOrNull { it.id == chatId }
    val isBlocked = user.id in blockedUsers
    // These four states are remembered without a key. If the sheet recomposes with a different
    // user, they keep the first user's values.
    val editName = remember { mutableStateOf(user.displayName) }
    val editAbout = remember { mutableStateOf(user.about) }
    val editPhone = remember { mutableStateOf(user.phoneNumber) }
    val currentName = remember { mutableStateOf(user.displayName) }
    val showTimerDialog = remember { mutableStateOf(false) }
    val isMuted = liveChat != null && myUid in liveChat.mutedBy
    val isContact = isContactOf(user, chats)
    // This runs again only when user.id changes. A null profile keeps the seeded values. A fetch
    // that lands after the user starts typing replaces the about and phone edits, but never the
    // name.
    LaunchedEffect(user.id) {
        repository.getUserProfile(user.id)?.let { fresh ->
            editAbout.value = fresh.about
            editPhone.value = fresh.phoneNumber
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // When showsTo denies this viewer, the photo URL becomes an empty string, so
            // UserAvatar gets no URL and only the name.
            UserAvatar(user.photoUrl.takeIf { user.showsTo(user.privacyProfilePhoto, user.privacyProfilePhotoExcept, myUid, isContact) }.orEmpty(), currentName.value, 88.dp)
            Text(currentName.value, fontWeight = FontWeight.Bold, fontSize = 20.sp)
            if (user.username.isNotBlank()) Text("@${user.username}", color = Color.Gray)
            OutlinedTextField(editName.value, { editName.value = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
            // A hidden About field still holds its value, and saveContactProfile receives it
            // unchanged.
            if (user.showsTo(user.privacyAbout, user.privacyAboutExcept, myUid, isContact)) {
                OutlinedTextField(editAbout.value, { editAbout.value = it }, Modifier.fillMaxWidth(), label = { Text("About") })
            }
            OutlinedTextField(editPhone.value, { editPhone.value = it }, Modifier.fillMaxWidth(), label = { Text("Phone") }, singleLine = true)
            // Save stays disabled while the name is blank. If saveContactProfile throws, the
            // coroutine stops before currentName changes.
            TextButton(enabled = editName.value.isNotBlank(), onClick = {
                scope.launch {
                    saveContactProfile(repository, user, context, editName, editAbout, editPhone)
                    currentName.value = editName.value
                }
            }) { Text("Save contact") }
            // The switch shows whether myUid is in the chat's mutedBy. It flips only once the
            // updated chat arrives through chatsFlow, not at the moment of the tap.
            ProfileSettingRow("Mute notifications", isMuted, true) { checked ->
                scope.launch { setChatMutedNotifications(chatId, user, repository, checked, context) }
            }
            // The timer is kept per chat, so the row is hidden without a chatId.
            if (chatId.isNotEmpty()) ProfileSheetRow("Disappearing messages: ${liveChat?.disappearingTimer ?: "Off"}") { showTimerDialog.value = true }
            ProfileSheetRow(if (isBlocked) "Unblock ${currentName.value}" else "Block ${currentName.value}", Color.Red) {
                scope.launch { toggleBlockUser(repository, user, isBlocked, context, currentName) }
            }
        }
    }

    // The dialog is hidden before the launch, so it closes at once instead of waiting for the
    // repository call.
    if (showTimerDialog.value) DisappearingTimerDialog(onDismiss = { showTimerDialog.value = false }) { opt ->
        showTimerDialog.value = false
        scope.launch { applyContactDisappearingTimer(repository, chatId, opt, context) }
    }
}
