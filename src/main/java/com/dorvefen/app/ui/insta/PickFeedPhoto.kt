/*
 * Encodes the picked image URI as feed Base64 off the main thread, stores it in the shared photo
 * state, and clears the processing flag.
 */
package com.dorvefen.app.ui.insta

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.dorvefen.app.util.MediaHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handles photo selection for Insta feed posts/reels.
 */
suspend fun pickFeedPhoto(
    context: Context,
    uri: Uri,
    pickedPhotoUrl: MutableState<String>,
    isProcessingMedia: MutableState<Boolean>
) {
    // Both steps run on the IO dispatcher; a null bitmap makes the whole block return null.
    val b64 = withContext(Dispatchers.IO) {
        val bitmap = MediaHelper.uriToBitmap(context, uri)
        bitmap?.let { MediaHelper.bitmapToFeedBase64(it) }
    }
    // On null or blank output the earlier photo value stays in place and only a toast is shown.
    if (!b64.isNullOrBlank()) {
        pickedPhotoUrl.value = b64
    } else {
        Toast.makeText(context, "Could not encode selected photo", Toast.LENGTH_SHORT).show()
    }
    isProcessingMedia.value = false
}
