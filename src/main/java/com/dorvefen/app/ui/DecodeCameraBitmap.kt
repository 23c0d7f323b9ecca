/*
 * Decodes a camera photo off the main thread and publishes the bitmap into the caller's
 * pending-crop state.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dorvefen.app.util.MediaHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun decodeCameraBitmap(
    file: File,
    uri: Uri?,
    context: Context,
    pendingAuthCropBitmap: MutableState<Bitmap?>
) {
    val bmp = withContext(Dispatchers.IO) {
        // Fall back to the content URI when the file cannot be decoded
        MediaHelper.decodeSampledBitmap(file, 1280)
            ?: uri?.let { MediaHelper.uriToBitmap(context, it) }
    }
    // If both decodes return null, the state keeps its previous value instead of being cleared.
    bmp?.let { pendingAuthCropBitmap.value = it }
}
