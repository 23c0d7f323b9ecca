package com.dorvefen.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.dorvefen.app.util.MediaHelper
import java.io.File

/**
 * Null when the file decode fails and uri is null or also fails.
 */
internal suspend fun decodeCapturedBitmap(
    context: Context,
    file: File,
    uri: Uri?
): Bitmap? {
    // Sampled decode of the captured file, falling back to the content URI
    return MediaHelper.decodeSampledBitmap(file, maxDimension = 1440)
        ?: uri?.let { MediaHelper.uriToBitmap(context, it) }
}
