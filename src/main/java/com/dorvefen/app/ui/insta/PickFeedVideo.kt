/*
 * Converts a picked video into a compact data URL and a Base64 thumbnail on the IO dispatcher,
 * then fills the caller's photo and video states. The thumbnail is stored whenever it is
 * non-blank, whether or not the video succeeds, and the processing flag is cleared last.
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
 * Handles video selection and thumbnail extraction for Insta feed posts/reels.
 */
suspend fun pickFeedVideo(
    context: Context,
    uri: Uri,
    pickedPhotoUrl: MutableState<String>,
    pickedVideoUrl: MutableState<String>,
    isProcessingMedia: MutableState<Boolean>
) {
    // The pair's second value is packed into the Triple but dropped by the destructuring.
    val (compactVideoUrl, _, thumbUrl) = withContext(Dispatchers.IO) {
        val videoPair = MediaHelper.videoUriToCompactDataUrl(context, uri)
        val thumb = MediaHelper.extractVideoThumbnailBase64(context, uri)
        Triple(videoPair.first, videoPair.second, thumb)
    }
    if (!thumbUrl.isNullOrBlank()) {
        pickedPhotoUrl.value = thumbUrl
    }
    // A null or blank video URL keeps the earlier video value and shows the shorter-clip warning
    // instead.
    if (!compactVideoUrl.isNullOrBlank()) {
        pickedVideoUrl.value = compactVideoUrl
        Toast.makeText(context, "Reel video ready to publish! 🎬", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(
            context,
            "Please pick a shorter video clip (under ~700 KB) for cross-device Reel streaming.",
            Toast.LENGTH_LONG
        ).show()
    }
    isProcessingMedia.value = false
}
