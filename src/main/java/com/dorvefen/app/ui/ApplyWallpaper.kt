/*
 * Loads the picked image on the IO dispatcher as base64, saves it as the chat's wallpaper through
 * the repository, then closes the wallpaper dialog, reporting each outcome with a toast.
 */
package com.dorvefen.app.ui

import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyWallpaper(
    repository: DorvefenRepository,
    chatId: String,
    context: android.content.Context,
    uri: Uri,
    showWallpaperDialog: MutableState<Boolean>
) {
    try {
        val base64 = withContext(Dispatchers.IO) { loadWallpaperBase64(context, uri) }
        // An empty result means the image could not be decoded, so nothing is saved and the dialog
        // stays open.
        if (base64.isEmpty()) {
            Toast.makeText(context, "Could not load selected image", Toast.LENGTH_SHORT).show()
            return
        }
        repository.setChatWallpaperImage(chatId, base64)
        showWallpaperDialog.value = false
        Toast.makeText(context, "Custom photo theme applied! 🖼️", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Failed to set wallpaper: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
