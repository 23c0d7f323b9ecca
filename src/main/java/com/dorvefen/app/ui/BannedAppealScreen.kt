package com.dorvefen.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.ui.theme.DorvefenRed
import com.dorvefen.app.ui.theme.WhatsAppGreen
import kotlinx.coroutines.launch

/** Shown after a banned account was logged out: the appeal form that goes to the admin panel. */
@Composable
fun BannedAppealScreen(repository: DorvefenRepository, bannedProfile: UserProfile, onBackToLogin: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val appealName = remember(bannedProfile.id) { mutableStateOf(bannedProfile.displayName) }
    val appealPhone = remember(bannedProfile.id) { mutableStateOf(bannedProfile.phoneNumber) }
    val appealId = remember(bannedProfile.id) { mutableStateOf(bannedProfile.username) }
    val appealEmail = remember(bannedProfile.id) { mutableStateOf(bannedProfile.email) }
    val appealReason = remember(bannedProfile.id) { mutableStateOf("") }
    val isSubmitting = remember { mutableStateOf(false) }
    val localSuccess = remember { mutableStateOf("") }
    val localError = remember { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("Account banned", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = DorvefenRed)
        Text("Your Pookie Chat account has been banned by the Admin. You can ask the Admin to unban it.")
        listOf(appealName to "Name", appealPhone to "Phone number", appealId to "Username or ID", appealEmail to "Email").forEach { (state, label) ->
            OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
        OutlinedTextField(appealReason.value, { appealReason.value = it }, label = { Text("Why should your account be unbanned?") },
            minLines = 3, modifier = Modifier.fillMaxWidth())
        Button(onClick = {
            isSubmitting.value = true
            localSuccess.value = ""
            localError.value = ""
            scope.launch {
                sendUnbanRequest(repository, bannedProfile, context, appealName, appealPhone, appealId, appealEmail, appealReason,
                    isSubmitting, localSuccess, localError)
            }
        }, enabled = !isSubmitting.value, modifier = Modifier.fillMaxWidth()) { Text("Send unban request") }
        if (localSuccess.value.isNotEmpty()) Text(localSuccess.value, color = WhatsAppGreen)
        if (localError.value.isNotEmpty()) Text(localError.value, color = MaterialTheme.colorScheme.error)
        TextButton(onClick = onBackToLogin) { Text("Back to login") }
    }
}
