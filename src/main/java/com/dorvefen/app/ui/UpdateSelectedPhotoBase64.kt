/*
 * Encodes an edited bitmap to a Base64 profile string on the IO dispatcher.
 */
package com.dorvefen.app.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.dorvefen.app.util.MediaHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateSelectedPhotoBase64(
    editedBmp: Bitmap,
    selectedPhotoBase64: MutableState<String>
) {
    // The state is assigned only after encoding finishes, back on the caller's context.
    selectedPhotoBase64.value =
        withContext(Dispatchers.IO) { MediaHelper.bitmapToProfileBase64(editedBmp) }
}
