/*
 * Opens a share sheet for a card. It tries to render a PNG and attaches it with read permission if
 * that works, or falls back to a plain-text share if not. Either way, it adds a caption with the
 * card's handle and QR link.
 */
package com.dorvefen.app.ui.components

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState

suspend fun sharePookieCard(
    context: Context,
    currentCard: PookieCardData,
    isExporting: MutableState<Boolean>
) {
    val imageUri = PookieCardExporter.createShareImageUri(context, currentCard)
    // Cleared before the chooser opens, whether or not an image was produced.
    isExporting.value = false

    val profileUrl = currentCard.resolvedQrUrl()
    val sendIntent = Intent(Intent.ACTION_SEND).apply {
        if (imageUri != null) {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, imageUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            type = "text/plain"
        }
        putExtra(
            Intent.EXTRA_TEXT,
            "Check out ${currentCard.displayName}'s Pookie Card (${currentCard.resolvedHandle()})! " +
                    "Scan or open: $profileUrl"
        )
    }
    context.startActivity(Intent.createChooser(sendIntent, "Share Pookie Card"))
}
