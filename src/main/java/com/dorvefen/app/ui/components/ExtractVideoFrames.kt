/*
 * Samples eight frames from the start of a video, scaling and Base64-encoding each one, and
 * returns both lists, or null on any failure.
 */
package com.dorvefen.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.dorvefen.app.util.MediaHelper

fun extractVideoFrames(
	context: Context,
	uri: Uri
): Pair<List<Bitmap>, List<String>>? {
	val retriever = MediaMetadataRetriever()
	return try {
		retriever.setDataSource(context, uri)
		val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
			?.toLongOrNull() ?: 2500L
		// A missing or unparsable duration falls back to 2500 ms, and the window is clamped, so a
		// 10 s clip only spans 0–3200 ms.
		val targetWindowMs = durationMs.coerceIn(600L, 3200L)
		val frameCount = 8
		val bitmaps = mutableListOf<Bitmap>()
		val base64Frames = mutableListOf<String>()

		for (i in 0 until frameCount) {
			// Frame i sits at window*i/8 ms, then is converted to microseconds; for example, a
			// 3200 ms window with i=3 gives 1,200,000 us.
			val timeUs = ((targetWindowMs * i) / frameCount.coerceAtLeast(1)) * 1000
			// The closest sync frame is tried first, then the default option, and a frame that
			// still comes back null is skipped.
			val raw = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
				?: retriever.getFrameAtTime(timeUs)
			if (raw != null) {
				val frame = scaleStickerBitmap(raw, 160)
				bitmaps += frame
				base64Frames += MediaHelper.bitmapToBase64(frame, 160, 68)
			}
		}
		// Both lists grow together, so their indexes match, and getting no frames at all counts as
		// failure.
		if (bitmaps.isEmpty()) null else bitmaps to base64Frames
	} catch (_: Exception) {
		null
	} finally {
		try {
			retriever.release()
		} catch (_: Exception) {
			// ignore release failures
		}
	}
}
