/*
 * Returns an empty string when the uri cannot be decoded to a bitmap; otherwise returns the image
 * re-encoded as base64 by MediaHelper.
 */
package com.dorvefen.app.ui

import android.net.Uri
import com.dorvefen.app.util.MediaHelper

fun loadWallpaperBase64(context: android.content.Context, uri: Uri): String {
    val bmp = MediaHelper.uriToBitmap(context, uri) ?: return ""
    return MediaHelper.bitmapToBase64(bmp, 1080, 80)
}
