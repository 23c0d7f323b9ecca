/*
 * Loads an image from a URI and encodes it as Base64, returning an empty string when no bitmap is
 * obtained.
 */
package com.dorvefen.app.ui

import com.dorvefen.app.util.MediaHelper

internal suspend fun uriToBase64(context: android.content.Context, uri: android.net.Uri): String {
    val bmp = MediaHelper.uriToBitmap(context, uri)
    return bmp?.let { MediaHelper.bitmapToBase64(it, 720, 72) } ?: ""
}
