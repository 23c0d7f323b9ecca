package com.dorvefen.app.ui

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.dorvefen.app.data.AccountBannedException
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.SavedAccountEntry
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.ui.components.ImageCropEditDialog
import com.dorvefen.app.ui.theme.DorvefenRed
import java.io.File
import kotlinx.coroutines.launch

/** Ends the sign-in's loading state and hands over to the app once the user id is known. */
internal fun proceedAfterAuth(onAuthSuccess: () -> Unit, isLoading: MutableState<Boolean>, uid: String) {
    isLoading.value = false
    if (uid.isNotBlank()) onAuthSuccess()
}

/**
 * The first screen: log in (a saved account, e-mail and password, or a phone number with its SMS
 * code) or register in three steps. A new phone account picks its username first; an account
 * with a chat backup is offered the restore.
 */
@Composable
fun AuthScreen(repository: DorvefenRepository, appName: String, onAuthSuccess: () -> Unit, onBanned: (UserProfile) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val authTab = remember { mutableStateOf(AuthTab.LOGIN) }
    val registerStep = remember { mutableStateOf(RegisterStep.BASIC_INFO) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val displayName = remember { mutableStateOf("") }
    val phoneNumber = remember { mutableStateOf("") }
    val age = remember { mutableStateOf("") }
    val gender = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val about = remember { mutableStateOf("") }
    val selectedPhotoBase64 = remember { mutableStateOf("") }
    val pendingAuthCropBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val verificationId = remember { mutableStateOf("") }
    val smsCode = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf("") }
    val gUser = remember { mutableStateOf<UserProfile?>(null) }
    val quickUname = remember { mutableStateOf("") }
    val isRestoringBackup = remember { mutableStateOf(false) }
    val showBackupRestoreDialog = remember { mutableStateOf(false) }
    val savedAccounts = remember { mutableStateOf(emptyList<SavedAccountEntry>()) }
    LaunchedEffect(Unit) { savedAccounts.value = repository.loadSavedAccounts() }

    // One sign-in or registration; a new account (no username chosen yet) goes to the username step.
    fun authenticate(block: suspend () -> Pair<UserProfile, Boolean>) {
        isLoading.value = true
        errorText.value = ""
        scope.launch {
            try {
                val (profile, isNew) = block()
                when {
                    isNew -> { isLoading.value = false; quickUname.value = profile.username; gUser.value = profile }
                    profile.lastBackupTime != null -> { isLoading.value = false; showBackupRestoreDialog.value = true }
                    else -> proceedAfterAuth(onAuthSuccess, isLoading, profile.id)
                }
            } catch (e: AccountBannedException) {
                isLoading.value = false
                onBanned(e.userProfile)
            } catch (e: Exception) {
                isLoading.value = false
                errorText.value = e.message ?: "Something went wrong. Please try again."
            }
        }
    }

    val cameraFile = remember { File(context.cacheDir, "auth_photo.jpg") }
    val cameraUri = { FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", cameraFile) }
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) scope.launch { decodeCameraBitmap(cameraFile, cameraUri(), context, pendingAuthCropBitmap) }
    }
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) cameraLauncher.launch(cameraUri())
        else Toast.makeText(context, "Camera permission is needed to take a photo", Toast.LENGTH_SHORT).show()
    }
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { decodePickedPhoto(context, uri, pendingAuthCropBitmap) }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(appName, fontSize = 28.sp, fontWeight = FontWeight.Bold, color = DorvefenRed)
        TabRow(selectedTabIndex = authTab.value.ordinal) {
            Tab(selected = authTab.value == AuthTab.LOGIN, onClick = { authTab.value = AuthTab.LOGIN; errorText.value = "" }, text = { Text("Log In") })
            Tab(selected = authTab.value == AuthTab.REGISTER, onClick = { authTab.value = AuthTab.REGISTER; errorText.value = "" }, text = { Text("Register") })
        }
        when (authTab.value) {
            AuthTab.LOGIN -> {
                savedAccounts.value.forEach { acc ->
                    TextButton(onClick = {
                        email.value = acc.email
                        if (acc.authMethod == "email" && acc.savedPassword.isNotEmpty()) authenticate { repository.signInWithEmail(acc.email, acc.savedPassword) to false }
                    }) { Text("Continue as ${acc.displayName.ifBlank { acc.email }} (@${acc.username})") }
                }
                AuthField(email, "Email", KeyboardType.Email)
                AuthField(password, "Password", KeyboardType.Password)
                Button(onClick = { authenticate { repository.signInWithEmail(email.value, password.value) to false } },
                    enabled = !isLoading.value, modifier = Modifier.fillMaxWidth().testTag("auth_login_button")) { Text("Log In") }
                HorizontalDivider()
                AuthField(phoneNumber, "Phone number", KeyboardType.Phone)
                if (verificationId.value.isEmpty()) {
                    TextButton(onClick = {
                        errorText.value = ""
                        repository.startPhoneVerification(context as Activity, phoneNumber.value,
                            onCodeSent = { id, _ -> verificationId.value = id },
                            onAutoVerified = { authenticate { repository.signInWithPhone(phoneNumber.value) } },
                            onFailed = { errorText.value = it })
                    }, enabled = !isLoading.value) { Text("Send code") }
                } else {
                    AuthField(smsCode, "SMS code", KeyboardType.Number)
                    TextButton(onClick = { authenticate { repository.signInWithPhone(phoneNumber.value, verificationId.value, smsCode.value) } },
                        enabled = !isLoading.value) { Text("Verify") }
                }
            }
            AuthTab.REGISTER -> when (registerStep.value) {
                RegisterStep.BASIC_INFO -> {
                    AuthField(displayName, "Your name")
                    AuthField(email, "Email", KeyboardType.Email)
                    AuthField(password, "Password (6+ characters)", KeyboardType.Password)
                    AuthField(phoneNumber, "Phone number (optional)", KeyboardType.Phone)
                    AuthField(age, "Age (optional)", KeyboardType.Number)
                    AuthField(gender, "Gender (optional)")
                    Button(onClick = {
                        errorText.value = when {
                            displayName.value.isBlank() || email.value.isBlank() -> "Please enter your name and email."
                            password.value.length < 6 -> "Password must be at least 6 characters."
                            else -> { registerStep.value = RegisterStep.USERNAME_PICK; "" }
                        }
                    }, modifier = Modifier.fillMaxWidth()) { Text("Next") }
                }
                RegisterStep.USERNAME_PICK -> {
                    AuthField(username, "Username")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { registerStep.value = RegisterStep.BASIC_INFO }) { Text("Back") }
                        Button(onClick = { registerStep.value = RegisterStep.PHOTO_AND_BIO }, enabled = username.value.isNotBlank()) { Text("Next") }
                    }
                }
                RegisterStep.PHOTO_AND_BIO -> {
                    Text(if (selectedPhotoBase64.value.isEmpty()) "No profile photo yet" else "Profile photo added ✓")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { cameraPermission.launch(Manifest.permission.CAMERA) }) { Text("Camera") }
                        TextButton(onClick = { galleryLauncher.launch("image/*") }) { Text("Gallery") }
                    }
                    AuthField(about, "About (optional)")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { registerStep.value = RegisterStep.USERNAME_PICK }) { Text("Back") }
                        Button(onClick = {
                            authenticate {
                                repository.registerWithEmail(email.value, password.value, username.value, displayName.value, phoneNumber.value,
                                    age.value.toIntOrNull() ?: 0, gender.value, selectedPhotoBase64.value,
                                    about.value.ifBlank { "Hey there! I am using Pookie Chat." }) to false
                            }
                        }, enabled = !isLoading.value) { Text("Create account") }
                    }
                }
            }
        }
        if (isLoading.value) CircularProgressIndicator()
        if (errorText.value.isNotEmpty()) Text(errorText.value, color = MaterialTheme.colorScheme.error)
    }

    pendingAuthCropBitmap.value?.let { bmp ->
        ImageCropEditDialog(sourceBitmap = bmp, title = "Crop profile photo", isCircularAvatar = true,
            onDismiss = { pendingAuthCropBitmap.value = null },
            onConfirm = { edited, _ ->
                pendingAuthCropBitmap.value = null
                scope.launch { updateSelectedPhotoBase64(edited, selectedPhotoBase64) }
            })
    }

    gUser.value?.let { user ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Choose a username") },
            text = { AuthField(quickUname, "Username") },
            confirmButton = {
                TextButton(onClick = {
                    isLoading.value = true
                    scope.launch { saveQuickUserProfile(repository, user, quickUname.value, isLoading, onAuthSuccess) }
                }, enabled = !isLoading.value && quickUname.value.isNotBlank()) { Text("Continue") }
            }
        )
    }

    if (showBackupRestoreDialog.value) {
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Restore chats?") },
            text = { Text(if (isRestoringBackup.value) "Restoring your chats…" else "A chat backup was found for this account.") },
            confirmButton = {
                TextButton(onClick = {
                    isRestoringBackup.value = true
                    scope.launch {
                        try {
                            restoreChatBackupAndProceed(repository, context, onAuthSuccess, isRestoringBackup, showBackupRestoreDialog)
                        } catch (e: Exception) {
                            isRestoringBackup.value = false
                            Toast.makeText(context, "Restore failed: " + e.message, Toast.LENGTH_SHORT).show()
                        }
                    }
                }, enabled = !isRestoringBackup.value) { Text("Restore") }
            },
            dismissButton = {
                TextButton(onClick = { showBackupRestoreDialog.value = false; onAuthSuccess() }, enabled = !isRestoringBackup.value) { Text("Skip") }
            }
        )
    }
}

@Composable
private fun AuthField(state: MutableState<String>, label: String, type: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        modifier = Modifier.fillMaxWidth()
    )
}
