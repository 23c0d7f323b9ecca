package com.dorvefen.app.ui.insta

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Encodes a chosen photo off the main thread then stores it as the profile photo. */
internal suspend fun processFeedProfilePhoto(
    context: Context,
    uri: Uri,
    photoUrlDelegate: MutableState<String>
) {
    // Decoding and encoding run on the IO dispatcher to keep the main thread free.
    val b64 = withContext(Dispatchers.IO) { encodeFeedProfilePhoto(context, uri) }
    // A failed read keeps the current profile photo.
    if (!b64.isNullOrBlank()) {
        photoUrlDelegate.value = b64
    }
}
