/*
 * Decodes the picked image off the main thread, then either stores it as the pending crop bitmap
 * or shows a short toast when decoding returns null.
 */
package com.dorvefen.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorvefen.app.util.MediaHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadCropBitmapAction(
    context: Context,
    uri: Uri,
    pendingGroupCropBitmap: MutableState<Bitmap?>,
) {
    // withContext resumes on the caller's dispatcher, so the state write and Toast below run back
    // there.
    val bitmap = withContext(Dispatchers.IO) {
        MediaHelper.uriToBitmap(context, uri)
    }
    if (bitmap != null) {
        pendingGroupCropBitmap.value = bitmap
    } else {
        Toast.makeText(context, "Could not load selected image", Toast.LENGTH_SHORT).show()
    }
}
