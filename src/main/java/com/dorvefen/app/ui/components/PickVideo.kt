/*
 * Extracts frames from a chosen video on the IO dispatcher, then stores the bitmaps and Base64
 * frames in Compose state and marks the sticker as video, or shows a toast.
 */
package com.dorvefen.app.ui.components

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickVideo(
	context: Context,
	uri: Uri,
	isProcessingMedia: MutableState<Boolean>,
	isVideoSticker: MutableState<Boolean>,
	previewFrames: MutableState<List<Bitmap>>,
	base64Frames: MutableState<List<String>>
) {
	val videoPayload = withContext(Dispatchers.IO) { extractVideoFrames(context, uri) }
	isProcessingMedia.value = false
	if (videoPayload != null) {
		// Both lists come from one call, so their indexes stay aligned.
		isVideoSticker.value = true
		previewFrames.value = videoPayload.first
		base64Frames.value = videoPayload.second
	} else {
		Toast.makeText(context, "Could not extract video frames", Toast.LENGTH_SHORT).show()
	}
}
