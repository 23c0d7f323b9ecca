/*
 * Saves the banner to a cache URI, clears the sharing flag, then opens the share chooser with the
 * invite text and, when available, the image.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.dorvefen.app.ui.components.PookieCardExporter

suspend fun inviteFriendsShare(
    context: Context,
    bannerSource: String,
    isSharing: MutableState<Boolean>,
    fullInviteShareText: String
) {
    val imageUri = PookieCardExporter.saveBase64BannerToCacheUri(context, bannerSource)
    // Cleared right after the save returns and before the chooser opens, so the busy state ends
    // whether or not an image was produced.
    isSharing.value = false

    val intent = Intent(Intent.ACTION_SEND)
    // A null URI falls back to a text-only share.
    if (imageUri != null) {
        intent.type = "image/jpeg"
        intent.putExtra(Intent.EXTRA_STREAM, imageUri)
        // Lets the receiving app read the cached content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    } else {
        intent.type = "text/plain"
    }
    intent.putExtra(Intent.EXTRA_TEXT, fullInviteShareText)

    context.startActivity(Intent.createChooser(intent, "Invite Friends via"))
}
