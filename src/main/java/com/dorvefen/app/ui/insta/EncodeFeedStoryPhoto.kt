package com.dorvefen.app.ui.insta

import android.content.Context
import android.net.Uri
import com.dorvefen.app.util.MediaHelper

/** Decodes the picked image and encodes it as a feed base64 string, or null if it can't be read. */
internal fun encodeFeedStoryPhoto(context: Context, uri: Uri): String? {
    val bitmap = MediaHelper.uriToBitmap(context, uri)
    // An unreadable image gives a null bitmap, and so null here instead of an exception.
    return bitmap?.let { MediaHelper.bitmapToFeedBase64(it) }
}
