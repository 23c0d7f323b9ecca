/*
 * Copies a reel's video to a cache file on the IO dispatcher and stores the result in Compose
 * state.
 */
package com.dorvefen.app.ui.insta

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dorvefen.app.model.InstaPost

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadReelVideo(
    reel: InstaPost, context: Context, cachedVideoFile: MutableState<File?>
) {
    // A blank URL leaves the state unchanged.
    if (reel.videoUrl.isNotBlank()) {
        val cached = withContext(Dispatchers.IO) {
            cacheReelVideo(context, reel)
        }
        cachedVideoFile.value = cached
    }
}
