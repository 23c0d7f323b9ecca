package com.dorvefen.app.ui

import androidx.compose.runtime.MutableState

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.DorvefenSticker

/**
 * Sends the selected built-in [sticker] as a `sticker` message carrying its
 * visual representation, then closes the sheet. Send errors are ignored.
 */
internal suspend fun sendStickerMessage(
    repository: DorvefenRepository,
    chatId: String,
    sticker: DorvefenSticker,
    currentUserName: String,
    showStickerAvatarSheet: MutableState<Boolean>,
) {
    try {
        // The sticker's visual goes in the imageBase64 field, while content carries only its name.
        repository.sendMessage(
            chatId = chatId,
            text = sticker.name,
            senderName = currentUserName,
            mediaType = "sticker",
            mediaUrl = sticker.visualRepresentation
        )
    } catch (_: Exception) { }
    // Runs after the try block, so the sheet closes even when sending fails.
    showStickerAvatarSheet.value = false
}
