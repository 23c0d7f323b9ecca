package com.dorvefen.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.dorvefen.app.util.MediaHelper

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Helper to handle camera capture result and start cropping.
 */
internal suspend fun applyCameraResult(
    file: File,
    uri: Uri?,
    context: Context,
    pendingProfileCropBitmap: MutableState<Bitmap?>
) {
    // Decoding runs on the IO dispatcher; the state is written after returning to the caller's
    // context.
    val bitmap = withContext(Dispatchers.IO) {
        MediaHelper.decodeSampledBitmap(file, 1280)   // downsampled decode, falls back to the uri
            ?: uri?.let { MediaHelper.uriToBitmap(context, it) }
    }
    // If both decoders return null, the pending crop bitmap keeps its old value.
    if (bitmap != null) pendingProfileCropBitmap.value = bitmap
}
