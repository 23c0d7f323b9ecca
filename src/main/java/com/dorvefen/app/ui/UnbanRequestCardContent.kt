/*
 * Renders one admin card for an unban request: a header with name, handle, attempt count and a
 * tinted badge, a contact line, a details panel, an editable admin note, and accept and reject
 * buttons. State lives with the caller in two MutableState fields. The note field writes
 * adminNoteState directly, and both buttons read isProcessingState to enable themselves. Each
 * click passes the scope, repository, request, context and both states to the accept or reject
 * handler function.
 */
package com.dorvefen.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.UnbanRequest
import com.dorvefen.app.ui.theme.dorvefenRed
import com.dorvefen.app.ui.theme.whatsAppGreen
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own. Every value it renders or changes comes from the constructor, so
 * recomposition follows the caller's MutableState objects.
 */
internal class UnbanRequestCardContent(
    private val request: UnbanRequest,
    private val adminNoteState: MutableState<String>,
    private val badgeColor: Color,
    private val isProcessingState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val repository: DorvefenRepository,
    private val context: Context
) {
    @Composable
fun Content() {
    Column(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.weight(1f)) {
                // A blank display name falls back to a fixed placeholder, so the bold title line
                // is never empty.
                val userName = request.displayName.ifBlank { "Pookie User" }
                androidx.compose.material3.Text(userName, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                // A blank username falls back to userId. If both are blank, the tag renders as a
                // bare "@".
                val userTag = request.username.ifBlank { request.userId }
                // Shows the attempt count clamped to at least 1. For example, an attemptCount of 0
                // or -2 displays as "Attempt #1".
                androidx.compose.material3.Text("@$userTag • Attempt #${request.attemptCount.coerceAtLeast(1)}", color = dorvefenRed, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            // The badge background uses the same badgeColor as the badge content, at 14% alpha, so
            // it always matches the badge tint.
            Surface(shape = RoundedCornerShape(8.dp), color = badgeColor.copy(alpha = 0.14f)) {
                UnbanBadgeContent(request, badgeColor)
            }
        }

        val phone = request.phoneNumber.ifBlank { "N/A" }
        val email = request.email.ifBlank { "N/A" }
        androidx.compose.material3.Text("Number: $phone • Email: $email", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f))
        // This line is omitted entirely when userId is blank, unlike phone and email, which show
        // "N/A".
        if (request.userId.isNotBlank()) {
            androidx.compose.material3.Text("User ID: ${request.userId}", fontSize = 11.sp, color = Color.Gray)
        }

        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.background) {
            UnbanDetailsContent(request)
        }

        // Each keystroke writes straight into the caller's adminNoteState, so the handlers read
        // the current note through the same state object.
        OutlinedTextField(
            value = adminNoteState.value,
            onValueChange = { adminNoteState.value = it },
            label = { adminNoteLabel() },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            shape = RoundedCornerShape(10.dp)
        )

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // While isProcessingState.value is true, both buttons are disabled. The remember keys
            // compare the state object rather than its value, so the click lambda is rebuilt only
            // when one of these references changes. The test tag includes request.id, which keeps
            // cards apart in UI tests.
            Button(enabled = !isProcessingState.value, onClick = remember(isProcessingState, scope, repository, request, adminNoteState, context) { acceptUnbanHandler(scope, isProcessingState, repository, request, context, adminNoteState) }, colors = ButtonDefaults.buttonColors(containerColor = whatsAppGreen), modifier = Modifier.weight(1f).height(48.dp).testTag("admin_accept_unban_${request.id}")) {
                androidx.compose.material3.Text("Accept Unban")
            }
            // Receives the same arguments as the accept handler, in the same order, and shares its
            // disabled rule and its tag scheme.
            OutlinedButton(enabled = !isProcessingState.value, onClick = remember(isProcessingState, scope, repository, request, adminNoteState, context) { rejectUnbanHandler(scope, isProcessingState, repository, request, context, adminNoteState) }, colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.Red), modifier = Modifier.weight(1f).height(48.dp).testTag("admin_reject_unban_${request.id}")) {
                androidx.compose.material3.Text("Reject Unban")
            }
        }
    }
}

}
