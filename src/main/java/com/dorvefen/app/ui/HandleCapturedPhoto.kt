/*
 * Decodes a captured photo on the IO dispatcher, then puts the bitmap in the pending-send state,
 * or shows a toast when decoding returns null.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleCapturedPhoto(
    context: Context,
    file: File,
    uri: Uri?,
    pendingSendPhotoBitmap: MutableState<Bitmap?>
) {
    val bmp = withContext(Dispatchers.IO) {
        decodeCapturedBitmap(context, file, uri)
    }
    if (bmp != null) {
        // Returning here limits the failure toast to the null case.
        pendingSendPhotoBitmap.value = bmp
        return
    }
    Toast.makeText(context, "Could not capture photo", Toast.LENGTH_SHORT).show()
}
