package com.dorvefen.app.ui.insta

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Encodes the selected story photo off the main thread, stores it and clears the processing flag. */
internal suspend fun processFeedStoryPhoto(
    context: Context,
    uri: Uri,
    storyPhotoUrlDelegate: MutableState<String>,
    isProcessingDelegate: MutableState<Boolean>
) {
    val encoded = withContext(Dispatchers.IO) {
        encodeFeedStoryPhoto(context, uri)
    }
    // A null or blank result leaves any earlier photo in place rather than clearing it.
    if (!encoded.isNullOrBlank()) {
        storyPhotoUrlDelegate.value = encoded
    }
    // Reached whether or not a photo was stored, so an unreadable image still ends processing.
    isProcessingDelegate.value = false
}
