/*
 * Shows an invite as a dialog with a QR image built from the payload and a button that shares the
 * web link. Close and outside taps both call onDismiss.
 */
package com.dorvefen.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dorvefen.app.ui.inviteFriendsShare
import com.dorvefen.app.util.QrCodeHelper
import kotlinx.coroutines.launch

/** A group's or a community's invite: its QR code to scan, and its web link through the share sheet. */
@Composable
internal fun InviteLinkDialog(title: String, qrPayload: String, webLink: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // isSharing exists only in this dialog and is handed to inviteFriendsShare on each Share link
    // tap. Nothing here reads it.
    val isSharing = remember { mutableStateOf(false) }
    // Keying remember on qrPayload builds the bitmap once per payload instead of on every
    // recomposition. A null result leaves the dialog body empty.
    val qr = remember(qrPayload) { QrCodeHelper.generateQrBitmap(qrPayload) }
    // Share link launches inviteFriendsShare in this dialog's scope, and the dialog stays open
    // afterwards.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { qr?.let { Image(it.asImageBitmap(), contentDescription = "Invite QR code", Modifier.size(220.dp)) } },
        confirmButton = { TextButton(onClick = { scope.launch { inviteFriendsShare(context, "", isSharing, webLink) } }) { Text("Share link") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } }
    )
}
