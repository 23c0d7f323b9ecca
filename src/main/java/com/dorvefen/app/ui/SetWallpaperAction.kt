/*
 * Stores the given hex value as a chat's wallpaper and confirms with a toast naming it; exceptions
 * are not caught here.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository

suspend fun setWallpaperAction(repository: DorvefenRepository, targetId: String, hex: String, context: Context, name: String) {
    repository.setChatWallpaper(targetId, hex)
    Toast.makeText(context, "Wallpaper updated to $name", Toast.LENGTH_SHORT).show()
}
