package com.dorvefen.app.ui

import androidx.compose.runtime.MutableState

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.DorvefenAvatar

/**
 * Sends the selected avatar as an `avatar` message carrying its image URL,
 * then closes the sheet. Send errors are ignored.
 */
internal suspend fun sendAvatarMessage(
    repository: DorvefenRepository,
    chatId: String,
    avatar: DorvefenAvatar,
    currentUserName: String,
    showStickerAvatarSheet: MutableState<Boolean>,
) {
    try {
        // The avatar's URL goes in the imageBase64 field, not encoded image data.
        repository.sendMessage(
            chatId = chatId,
            text = avatar.name,
            senderName = currentUserName,
            mediaType = "avatar",
            mediaUrl = avatar.avatarUrl,
        )
    } catch (_: Exception) { }
    // Closes the sheet whether or not sending succeeded.
    showStickerAvatarSheet.value = false
}
