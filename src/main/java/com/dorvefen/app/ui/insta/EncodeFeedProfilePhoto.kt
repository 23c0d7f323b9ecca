package com.dorvefen.app.ui.insta

import android.content.Context
import android.net.Uri
import com.dorvefen.app.util.MediaHelper

/** Decodes the picked image and encodes it as a profile base64 string, or null if it can't be read. */
internal fun encodeFeedProfilePhoto(context: Context, uri: Uri): String? {
    val bitmap = MediaHelper.uriToBitmap(context, uri)
    // A null bitmap yields null, and only a decoded image gets the profile encoding.
    return bitmap?.let { MediaHelper.bitmapToProfileBase64(it) }
}
