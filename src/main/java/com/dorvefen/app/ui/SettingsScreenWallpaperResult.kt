/*
 * Decodes a picked image on the IO dispatcher and encodes it as Base64. On success it saves it
 * through the repository, updates the image state, clears the color state and closes the dialog.
 * Otherwise it only shows an error toast.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.util.MediaHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Helper to handle global wallpaper selection result.
 */
internal suspend fun applyGlobalWallpaperResult(
    repository: DorvefenRepository,
    context: Context,
    uri: Uri,
    globalWallpaperImage: MutableState<String>,
    globalWallpaperColor: MutableState<String>,
    showGlobalWallpaperDialog: MutableState<Boolean>
) {
    val base64 = withContext(Dispatchers.IO) {
        val bitmap = MediaHelper.uriToBitmap(context, uri)
        // An empty string marks a failed decode, which the check below treats as failure.
        if (bitmap != null) MediaHelper.bitmapToBase64(bitmap, 1080, 80) else ""
    }
    if (base64.isNotEmpty()) {
        repository.setGlobalChatWallpaperImage(base64)
        globalWallpaperImage.value = base64
        globalWallpaperColor.value = ""
        showGlobalWallpaperDialog.value = false
        Toast.makeText(context, "Default custom wallpaper updated! 🖼️", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "Could not load selected image", Toast.LENGTH_SHORT).show()
    }
}
