/*
 * Renders the settings list and the dialogs it opens, all driven by local Compose state inside
 * SettingsScreen. The profile flow fills userProfile, and the privacy, wallpaper and list rows
 * read from it; taps set flags such as privacyDialogFor, showProfileEditDialog or showMyQr, and
 * the blocks after the Scaffold draw a dialog for each flag that is set. Writes go through the
 * repository in coroutines from one remembered scope, usually after the local state has already
 * been updated. Photo, wallpaper and camera results come back through activity-result launchers,
 * and the camera path goes through a crop dialog before upload.
 */
package com.dorvefen.app.ui

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.dorvefen.app.DesktopPreviewCollector
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.AppGlobalConfig
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.CloudBackupInfo
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.openSupportChat
import com.dorvefen.app.ui.components.ImageCropEditDialog
import com.dorvefen.app.ui.components.PookieCardData
import com.dorvefen.app.ui.components.UserAvatar
import com.dorvefen.app.ui.components.shareQrPng
import com.dorvefen.app.util.QrCodeHelper
import kotlinx.coroutines.launch
import java.io.File

/**
 * The fourth entry is shown only for LAST_SEEN, PROFILE_PHOTO and ABOUT, and picking it opens the
 * exception picker instead of saving a value.
 */
private val privacyOptions = listOf("Everyone", "My contacts", "My contacts except...", "Nobody")

/** Profile, privacy, blocked contacts, wallpaper, backup, app lock, QR codes and the account. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    repository: DorvefenRepository,
    selectedChat: MutableState<Chat?>,
    onBack: () -> Unit,
    onSignOut: () -> Unit,
    onScanQr: () -> Unit,
    onLinkedDevices: () -> Unit,
    onOpenPookieCard: (PookieCardData) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // uid is read on every composition, and it keys the profile collection, the QR bitmap and the
    // exclusion of self from the exception list.
    val uid = repository.currentUserId
    val userProfile = remember { mutableStateOf<UserProfile?>(null) }
    // Keyed on uid, so the collection restarts if the signed-in id changes; until the first value
    // arrives, me is null and every row shows its fallback.
    LaunchedEffect(uid) { repository.getUserProfileFlow(uid).collect { userProfile.value = it } }
    val me = userProfile.value
    // remember keeps the same flow instance across recompositions, so collectAsState does not
    // resubscribe; the default AppGlobalConfig covers the invite text and banner until the first
    // value.
    val appConfig by remember { repository.appConfigFlow }.collectAsState(initial = AppGlobalConfig())
    val allUsers by remember { repository.allUsersFlow }.collectAsState(initial = emptyList())
    // Has no initial value, so blockedUsersFlow must be a StateFlow and the first list comes from
    // its current value.
    val blockedIds by repository.blockedUsersFlow.collectAsState()

    // The edit fields are copied from me only when the profile row is tapped, so a profile update
    // that arrives while the dialog is open does not overwrite typed text.
    val editName = remember { mutableStateOf("") }
    val editAbout = remember { mutableStateOf("") }
    val editPhone = remember { mutableStateOf("") }
    val editUsername = remember { mutableStateOf("") }
    val editDob = remember { mutableStateOf("") }
    val isSavingProfile = remember { mutableStateOf(false) }
    val showProfileEditDialog = remember { mutableStateOf(false) }
    val pendingProfileCropBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val selectedPhotoBase64 = remember { mutableStateOf("") }

    // Keyed on me?.id: on first composition me is null and this holds "Everyone"; when the profile
    // arrives the key changes from null to the id and the state is rebuilt from privacyLastSeen.
    // Later profile emissions with the same id leave the local choice alone.
    val lastSeenPrivacyState = remember(me?.id) { mutableStateOf(me?.privacyLastSeen ?: "Everyone") }
    val lastSeenExceptState = remember(me?.id) { mutableStateOf(me?.privacyLastSeenExcept) }
    val profilePhotoPrivacyState = remember(me?.id) { mutableStateOf(me?.privacyProfilePhoto ?: "Everyone") }
    val profilePhotoExceptState = remember(me?.id) { mutableStateOf(me?.privacyProfilePhotoExcept) }
    val aboutPrivacyState = remember(me?.id) { mutableStateOf(me?.privacyAbout ?: "Everyone") }
    val aboutExceptState = remember(me?.id) { mutableStateOf(me?.privacyAboutExcept) }
    // Status falls back to "My contacts" rather than "Everyone", unlike the three rows above.
    val statusPrivacyState = remember(me?.id) { mutableStateOf(me?.privacyStatus ?: "My contacts") }
    // Not keyed on the profile, so this row shows "Everyone" on each new composition of the
    // screen, whatever was saved before.
    val showFriendsState = remember { mutableStateOf("Everyone") }
    val privacyDialogFor = remember { mutableStateOf<String?>(null) }
    val activeExceptionTarget = remember { mutableStateOf<String?>(null) }
    val exceptionSelectedIds = remember { mutableStateOf<Set<String>>(emptySet()) }

    // Also keyed on me?.id, so it takes chatWallpaper once the profile loads; the wallpaper
    // launcher passes it on, so a new pick can update it.
    val globalWallpaperImage = remember(me?.id) { mutableStateOf(me?.chatWallpaper.orEmpty()) }
    val globalWallpaperColor = remember { mutableStateOf("") }
    val showGlobalWallpaperDialog = remember { mutableStateOf(false) }
    val latestBackup = remember { mutableStateOf<CloudBackupInfo?>(null) }
    val isBackingUp = remember { mutableStateOf(false) }
    val isRestoring = remember { mutableStateOf(false) }
    val isSharing = remember { mutableStateOf(false) }
    val showMyQr = remember { mutableStateOf(false) }
    // Read once from the repository; the Desktop preview row below writes only to the repository,
    // so this state changes here only through the collector on localUpdateBus.
    val desktopPreviewEnabled = remember { mutableStateOf(repository.isDesktopPreviewEnabled()) }
    LaunchedEffect(Unit) { DorvefenRepository.localUpdateBus.collect(DesktopPreviewCollector(repository, desktopPreviewEnabled)) }

    // One fixed cache file is reused for every capture, so each new photo overwrites the last one.
    val cameraFile = remember { File(context.cacheDir, "profile_camera.jpg") }
    // The authority is the package name plus ".fileprovider"; if getUriForFile throws, cameraUri
    // is null and the Take photo button does nothing.
    val cameraUri = remember { runCatching { FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", cameraFile) }.getOrNull() }
    // On success the capture is handed to applyCameraResult with pendingProfileCropBitmap, which
    // is the state that opens the crop dialog further down.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) scope.launch { applyCameraResult(cameraFile, cameraUri, context, pendingProfileCropBitmap) }
    }
    // The gallery path sends the picked image straight to updateProfilePhoto without the crop
    // dialog, and skips the upload when the Base64 string is empty.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            val b64 = uriToBase64(context, uri)
            if (b64.isNotEmpty()) repository.updateProfilePhoto(b64)
        }
    }
    val pickWallpaper = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            applyGlobalWallpaperResult(repository, context, uri, globalWallpaperImage, globalWallpaperColor, showGlobalWallpaperDialog)
        }
    }
    // Shared by both biometric callbacks, so whichever one is chosen can persist the new lock
    // setting through the same scope.
    val persistToggle: (Boolean) -> Unit = { enabled -> scope.launch { persistAppLock(repository, enabled, context) } }

    Scaffold(topBar = {
        TopAppBar(title = { Text("Settings") }, navigationIcon = {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
        })
    }) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize()) {
            item {
                ListItem(
                    leadingContent = { UserAvatar(me?.photoUrl.orEmpty(), me?.displayName.orEmpty(), 56.dp) },
                    headlineContent = { Text(me?.displayName.orEmpty(), fontWeight = FontWeight.Bold) },
                    supportingContent = { Text("@${me?.username.orEmpty()}\n${me?.about.orEmpty()}") },
                    modifier = Modifier.clickable {
                        // Seeds every field from the current profile just before the dialog opens,
                        // so Cancel followed by reopening discards earlier edits.
                        editName.value = me?.displayName.orEmpty(); editAbout.value = me?.about.orEmpty()
                        editPhone.value = me?.phoneNumber.orEmpty(); editUsername.value = me?.username.orEmpty()
                        editDob.value = me?.dob.orEmpty(); showProfileEditDialog.value = true
                    }
                )
                Row {
                    TextButton(onClick = { cameraUri?.let { takePhoto.launch(it) } }) { Text("Take photo") }
                    TextButton(onClick = { pickPhoto.launch("image/*") }) { Text("Choose photo") }
                    // Needs a loaded profile; while me is null the tap is ignored.
                    TextButton(onClick = { me?.let { onOpenPookieCard(PookieCardData.fromUser(it)) } }) { Text("My Pookie Card") }
                }
            }
            item { Header("Privacy") }
            // Each row only records which setting the dialog is for; the actual choice and save
            // happen in the privacy dialog below.
            item { PrivacyRow("Last seen", lastSeenPrivacyState.value) { privacyDialogFor.value = "LAST_SEEN" } }
            item { PrivacyRow("Profile photo", profilePhotoPrivacyState.value) { privacyDialogFor.value = "PROFILE_PHOTO" } }
            item { PrivacyRow("About", aboutPrivacyState.value) { privacyDialogFor.value = "ABOUT" } }
            item { PrivacyRow("Status", statusPrivacyState.value) { privacyDialogFor.value = "STATUS" } }
            item { PrivacyRow("Show my friends", showFriendsState.value) { privacyDialogFor.value = "FRIENDS" } }
            item {
                // The switch shows readReceiptsEnabled from the profile, defaulting to on; it sets
                // no local state, so it moves only when the profile flow reports the saved value.
                SwitchRow("Read receipts", me?.readReceiptsEnabled ?: true) { checked -> scope.launch { updateReadReceiptsEnabled(repository, checked) } }
            }
            item { Header("Blocked contacts") }
            // The empty message and the items call are separate, so with an empty list only the
            // message shows and with entries only the rows show.
            if (blockedIds.isEmpty()) item { Text("No blocked contacts", Modifier.padding(16.dp, 4.dp)) }
            items(blockedIds) { bUid ->
                val uName = allUsers.firstOrNull { it.id == bUid }?.displayName ?: bUid
                ListItem(headlineContent = { Text(uName) }, trailingContent = {
                    TextButton(onClick = UnblockUserClick(scope, repository, bUid, context, uName)) { Text("Unblock") }
                })
            }
            item { Header("Chats") }
            item {
                ListItem(headlineContent = { Text("Default chat wallpaper") },
                    supportingContent = { Text(if (globalWallpaperImage.value.isNotEmpty()) "Custom image" else "Default") },
                    modifier = Modifier.clickable { showGlobalWallpaperDialog.value = true })
            }
            item {
                // The latest backup made on this screen wins over the profile time. For example
                // totalChats 3 and totalMessages 120 give "3 chats, 120 messages backed up"; with
                // neither, the text is "Never backed up".
                val last = latestBackup.value?.let { "${it.totalChats} chats, ${it.totalMessages} messages backed up" }
                    ?: me?.lastBackupTime?.let { "Last backup: ${it.toDate()}" } ?: "Never backed up"
                ListItem(headlineContent = { Text("Chat backup") }, supportingContent = { Text(last) })
                Row {
                    // The busy flag is set before launching, which disables the button at once;
                    // performCloudBackup receives the flag along with latestBackup.
                    TextButton(enabled = !isBackingUp.value, onClick = {
                        isBackingUp.value = true
                        scope.launch { performCloudBackup(repository, context, latestBackup, isBackingUp) }
                    }) { Text(if (isBackingUp.value) "Backing up..." else "Back up now") }
                    TextButton(enabled = !isRestoring.value, onClick = {
                        isRestoring.value = true
                        scope.launch { performChatRestore(repository, context, isRestoring) }
                    }) { Text(if (isRestoring.value) "Restoring..." else "Restore chats") }
                }
            }
            item { Header("Security and devices") }
            item {
                // The switch reads appLockEnabled from the profile, so it does not move on tap; it
                // moves only after the profile flow reports a new value.
                SwitchRow("Fingerprint app lock", me?.appLockEnabled == true) { checked ->
                    val activity = context as? FragmentActivity
                    // Only BIOMETRIC_SUCCESS allows the prompt; any other status, such as no
                    // enrolled biometrics, shows the same toast.
                    if (activity != null && BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {
                        // The callback is chosen by the requested state, and the title below
                        // matches it, so enabling and disabling each need a successful
                        // authentication.
                        val callback = if (checked) AppLockEnableCallback(persistToggle, context) else AppLockDisableCallback(persistToggle, context)
                        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(
                            BiometricPrompt.PromptInfo.Builder().setTitle(if (checked) "Enable App Lock" else "Disable App Lock")
                                .setNegativeButtonText("Cancel").build()
                        )
                    } else {
                        android.widget.Toast.makeText(context, "No fingerprint set up on this phone", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // desktopPreviewEnabled drives the switch, but the tap writes only to the repository.
            item { SwitchRow("Desktop preview mode", desktopPreviewEnabled.value) { repository.setDesktopPreviewEnabled(it) } }
            item { ListItem(headlineContent = { Text("Linked devices") }, modifier = Modifier.clickable(onClick = onLinkedDevices)) }
            item { ListItem(headlineContent = { Text("My QR code") }, modifier = Modifier.clickable { showMyQr.value = true }) }
            item { ListItem(headlineContent = { Text("Scan QR code") }, modifier = Modifier.clickable(onClick = onScanQr)) }
            item { Header("Help") }
            item {
                // isSharing disables the row on tap so a second tap cannot start another share;
                // inviteFriendsShare receives the flag.
                ListItem(headlineContent = { Text("Invite friends") }, modifier = Modifier.clickable(enabled = !isSharing.value) {
                    isSharing.value = true
                    // The link is built from uid and the username, or an empty username if the
                    // profile has not loaded.
                    val link = QrCodeHelper.buildUserQrPayload(uid, me?.username.orEmpty())
                    // The shared text is the configured invite message, a newline, then the QR
                    // payload link.
                    scope.launch { inviteFriendsShare(context, appConfig.inviteBannerUrl, isSharing, appConfig.inviteMessage + "\n" + link) }
                })
            }
            item {
                ListItem(headlineContent = { Text("Contact support") },
                    modifier = Modifier.clickable { scope.launch { openSupportChat(repository, context, selectedChat) } })
            }
            item { ListItem(headlineContent = { Text("Sign out") }, modifier = Modifier.clickable(onClick = onSignOut)) }
        }
    }

    if (showProfileEditDialog.value) {
        AlertDialog(
            onDismissRequest = { showProfileEditDialog.value = false },
            title = { Text("Edit profile") },
            text = {
                Column {
                    // Pairs each label with its state, so adding a field needs both an entry here
                    // and a matching argument to saveProfileDetails.
                    listOf("Name" to editName, "About" to editAbout, "Phone" to editPhone, "Username" to editUsername, "Date of birth" to editDob)
                        .forEach { (label, state) -> OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, singleLine = true) }
                }
            },
            confirmButton = {
                TextButton(enabled = !isSavingProfile.value, onClick = {
                    isSavingProfile.value = true
                    scope.launch {
                        // saveProfileDetails receives the saving and dialog flags, so it can clear
                        // them itself.
                        try {
                            saveProfileDetails(repository, uid, context, editName, editAbout, editPhone, editUsername, editDob,
                                userProfile, isSavingProfile, showProfileEditDialog)
                        } catch (e: Exception) {
                            // On a failure the flag is cleared so Save is enabled again and the
                            // dialog stays open for another attempt.
                            isSavingProfile.value = false
                            android.widget.Toast.makeText(context, "Could not save profile: " + e.message, android.widget.Toast.LENGTH_SHORT).show()
                        }
                    }
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { showProfileEditDialog.value = false }) { Text("Cancel") } }
        )
    }

    // The crop dialog shows whenever a bitmap is pending; clearing it on either confirm or dismiss
    // closes the dialog.
    pendingProfileCropBitmap.value?.let { bmp ->
        ImageCropEditDialog(bmp, isCircularAvatar = true, onDismiss = { pendingProfileCropBitmap.value = null }, onConfirm = { edited, _ ->
            pendingProfileCropBitmap.value = null
            scope.launch {
                // Runs before the upload inside the same coroutine, so updateProfilePhoto reads
                // the value this call leaves in selectedPhotoBase64.
                updateSelectedPhotoBase64(edited, selectedPhotoBase64)
                repository.updateProfilePhoto(selectedPhotoBase64.value)
            }
        })
    }

    privacyDialogFor.value?.let { target ->
        val withExcept = target in listOf("LAST_SEEN", "PROFILE_PHOTO", "ABOUT")
        AlertDialog(
            onDismissRequest = { privacyDialogFor.value = null },
            title = { Text("Who can see this") },
            text = {
                Column {
                    privacyOptions.filter { withExcept || it != "My contacts except..." }.forEach { opt ->
                        Row(Modifier.fillMaxWidth().clickable {
                            // Cleared first so the dialog closes on any choice, including the one
                            // that opens the exception picker.
                            privacyDialogFor.value = null
                            when {
                                opt == "My contacts except..." -> {
                                    activeExceptionTarget.value = target
                                    // Seeds the picker from the stored list for the target; a null
                                    // list becomes an empty set. ABOUT is the only target that
                                    // reaches the else branch here.
                                    exceptionSelectedIds.value = when (target) {
                                        "LAST_SEEN" -> lastSeenExceptState.value; "PROFILE_PHOTO" -> profilePhotoExceptState.value
                                        else -> aboutExceptState.value
                                    }.orEmpty().toSet()
                                }
                                // Each branch updates the local state first, so the row shows the
                                // new value before the repository call finishes.
                                target == "LAST_SEEN" -> { lastSeenPrivacyState.value = opt; scope.launch { updateLastSeenPrivacy(repository, opt) } }
                                target == "PROFILE_PHOTO" -> { profilePhotoPrivacyState.value = opt; scope.launch { repository.updatePrivacySettings(profilePhotoVisibility = opt) } }
                                target == "ABOUT" -> { aboutPrivacyState.value = opt; scope.launch { repository.updatePrivacySettings(aboutVisibility = opt) } }
                                target == "STATUS" -> { statusPrivacyState.value = opt; scope.launch(block = StatusPrivacyUpdate(repository, opt)) }
                                else -> { showFriendsState.value = opt; scope.launch { updateShowFriendsPrivacy(repository, opt) } }
                            }
                        }, verticalAlignment = Alignment.CenterVertically) {
                            // Always unselected with a null onClick, so the radio is only a marker
                            // and the whole row handles the tap.
                            RadioButton(selected = false, onClick = null)
                            Text(opt, Modifier.padding(8.dp))
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { privacyDialogFor.value = null }) { Text("Cancel") } }
        )
    }

    // The picker stays open while a target is set; selections live in exceptionSelectedIds until
    // Done.
    activeExceptionTarget.value?.let { target ->
        AlertDialog(
            onDismissRequest = { activeExceptionTarget.value = null },
            title = { Text("Hide from...") },
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // The signed-in user is left out, and keying by id keeps each checkbox bound
                    // to its contact when the list changes.
                    items(allUsers.filter { it.id != uid }, key = { it.id }) { contact ->
                        val isChecked = contact.id in exceptionSelectedIds.value
                        // Both the row and the checkbox are built from the same isChecked value
                        // and the same set state.
                        Row(Modifier.fillMaxWidth().clickable(onClick = ContactSelectionClick(isChecked, contact, exceptionSelectedIds)),
                            verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(isChecked, ContactSelectionToggle(isChecked, contact, exceptionSelectedIds))
                            Text(contact.displayName)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    activeExceptionTarget.value = null
                    scope.launch(block = PrivacyExceptionSaver(target, exceptionSelectedIds.value.toList(), repository, context,
                        lastSeenPrivacyState, lastSeenExceptState, profilePhotoPrivacyState, profilePhotoExceptState, aboutPrivacyState, aboutExceptState))
                }) { Text("Done") }
            }
        )
    }

    // Only Choose image is offered; the launcher result goes to applyGlobalWallpaperResult with
    // this dialog's flag.
    if (showGlobalWallpaperDialog.value) {
        AlertDialog(
            onDismissRequest = { showGlobalWallpaperDialog.value = false },
            title = { Text("Default chat wallpaper") },
            confirmButton = { TextButton(onClick = { pickWallpaper.launch("image/*") }) { Text("Choose image") } },
            dismissButton = { TextButton(onClick = { showGlobalWallpaperDialog.value = false }) { Text("Close") } }
        )
    }

    if (showMyQr.value) {
        // With no profile loaded the handle is just "@".
        val handle = "@" + me?.username.orEmpty()
        // Keyed on uid and username, so the bitmap is generated again only when either changes; a
        // null result hides the image and makes Share do nothing.
        val qr = remember(uid, me?.username) { QrCodeHelper.generateQrBitmap(QrCodeHelper.buildUserQrPayload(uid, me?.username.orEmpty())) }
        AlertDialog(
            onDismissRequest = { showMyQr.value = false },
            title = { Text("My QR code") },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    qr?.let { Image(it.asImageBitmap(), contentDescription = "My QR code", Modifier.size(220.dp)) }
                    Text(handle)
                }
            },
            confirmButton = {
                TextButton(onClick = { qr?.let { scope.launch { shareQrPng(context, it, me?.displayName.orEmpty(), me?.username.orEmpty(), handle) } } }) { Text("Share") }
            },
            dismissButton = { TextButton(onClick = { showMyQr.value = false }) { Text("Close") } }
        )
    }
}

/**
 * Padding is start 16, top 12, end 16, bottom 4, so a header sits closer to its own rows than to
 * the section above.
 */
@Composable
private fun Header(text: String) = Text(text, Modifier.padding(16.dp, 12.dp, 16.dp, 4.dp), fontWeight = FontWeight.Bold)

/**
 * Shows the current choice as supporting text under the label; the whole row is the tap target.
 */
@Composable
private fun PrivacyRow(label: String, value: String, onClick: () -> Unit) =
    ListItem(headlineContent = { Text(label) }, supportingContent = { Text(value) }, modifier = Modifier.clickable(onClick = onClick))

/**
 * Tapping the row passes !checked to the same callback the switch uses, so both paths ask for the
 * same change.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    ListItem(headlineContent = { Text(label) }, trailingContent = { Switch(checked, onChange) }, modifier = Modifier.clickable { onChange(!checked) })
