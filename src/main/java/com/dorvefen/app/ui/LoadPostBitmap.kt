package com.dorvefen.app.ui

import android.graphics.Bitmap

import com.dorvefen.app.model.ChannelPost
import com.dorvefen.app.util.MediaHelper

private suspend fun androidx.compose.runtime.ProduceStateScope<Bitmap?>.loadPostBitmap(post: ChannelPost) {
    // Use the cached bitmap if present, otherwise decode off the main thread
    val b = MediaHelper.getCachedBitmap(post.mediaUrl, 1080)
        ?: kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) { MediaHelper.decodeBase64Cached(post.mediaUrl, 1080) }
    // Sets the produced state, which stays null when neither lookup returns a bitmap.
    value = b
}
