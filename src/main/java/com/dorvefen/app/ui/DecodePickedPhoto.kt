/*
 * Decodes a picked image from its content URI on the IO dispatcher and stores it in the caller's
 * pending-crop bitmap state.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dorvefen.app.util.MediaHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun decodePickedPhoto(
    context: Context,
    uri: Uri,
    pendingAuthCropBitmap: MutableState<Bitmap?>
) {
    val bmp = withContext(Dispatchers.IO) { MediaHelper.uriToBitmap(context, uri) }
    // A null decode leaves the state unchanged.
    bmp?.let { pendingAuthCropBitmap.value = it }
}
