/*
 * Saves the hex value as the chat's wallpaper, then confirms with a short toast naming the chosen
 * theme.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast

import com.dorvefen.app.data.DorvefenRepository

suspend fun applyChatTheme(
    repository: DorvefenRepository,
    chatId: String,
    hex: String,
    context: Context,
    name: String,
) {
    repository.setChatWallpaper(chatId, hex)
    Toast.makeText(context, "Theme set to $name", Toast.LENGTH_SHORT).show()
}
