/*
 * Decodes a chosen photo on the IO dispatcher, then stores it in the caller's Compose state as a
 * single-frame, non-video sticker, or shows a toast when decoding fails.
 */
package com.dorvefen.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickPhoto(
	context: Context,
	uri: Uri,
	isProcessingMedia: MutableState<Boolean>,
	isVideoSticker: MutableState<Boolean>,
	previewFrames: MutableState<List<Bitmap>>,
	base64Frames: MutableState<List<String>>
) {
	val photoPayload = withContext(Dispatchers.IO) { decodePhoto(context, uri) }
	// The processing flag is cleared for both outcomes, before the result is checked.
	isProcessingMedia.value = false
	if (photoPayload != null) {
		isVideoSticker.value = false
		previewFrames.value = listOf(photoPayload.first)
		base64Frames.value = listOf(photoPayload.second)
	} else {
		Toast.makeText(context, "Could not load selected photo", Toast.LENGTH_SHORT).show()
	}
}
