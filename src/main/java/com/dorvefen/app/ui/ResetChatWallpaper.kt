package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast

import com.dorvefen.app.data.DorvefenRepository

suspend fun resetChatWallpaper(
    repository: DorvefenRepository,
    chatId: String,
    context: Context,
) {
    // An empty wallpaper value means the default background
    repository.setChatWallpaper(chatId, "")
    // If the repository call throws, this toast is skipped.
    Toast.makeText(context, "Wallpaper reset to default", Toast.LENGTH_SHORT).show()
}
