/*
 * Shows, in a dialog, the desktop session stored on my profile, a button to log it out, and a way
 * to start linking a new device. A null profile or an empty session id both count as no desktop
 * linked. While a log-out is running, the button is disabled through a flag that is also handed to
 * the unlink helper.
 */
package com.dorvefen.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.ui.components.unlinkLinkedDesktop
import kotlinx.coroutines.launch

/** The desktop linked to my account, with its log-out. */
@Composable
fun LinkedDevicesSheet(repository: DorvefenRepository, profile: UserProfile?, onLinkNew: () -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is a MutableState object rather than a delegate, so unlinkLinkedDesktop receives the
    // same flag the button reads.
    val isUnlinking = remember { mutableStateOf(false) }
    val linkedDesktopId = profile?.activeDesktopSessionId.orEmpty()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Linked devices") },
        text = {
            Column {
                if (linkedDesktopId.isEmpty()) Text("No desktop linked")
                else {
                    // A blank stored name falls back to a generic label.
                    Text(profile?.activeDesktopName.orEmpty().ifBlank { "Pookie Chat Web / Desktop" }, fontWeight = FontWeight.Bold)
                    // The flag is set before the coroutine is launched, so the button is disabled
                    // from the next recomposition onward.
                    TextButton(enabled = !isUnlinking.value, onClick = {
                        isUnlinking.value = true
                        scope.launch { unlinkLinkedDesktop(repository, linkedDesktopId, context, isUnlinking) }
                    }) { Text("Log out desktop") }
                }
            }
        },
        confirmButton = { TextButton(onClick = onLinkNew) { Text("Link a device") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } }
    )
}
