/*
 * Resets a chat's wallpaper through the repository and confirms by toast; any repository exception
 * propagates to the caller uncaught.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository

suspend fun resetWallpaperAction(repository: DorvefenRepository, targetId: String, context: Context) {
    repository.setChatWallpaper(targetId, "")
    Toast.makeText(context, "Reset to default theme", Toast.LENGTH_SHORT).show()
}
