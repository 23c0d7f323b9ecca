package com.dorvefen.app.ui

import androidx.compose.runtime.MutableState

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.CustomSticker

/**
 * Sends a custom sticker as a `sticker` message, using its preview (or its
 * emoji when the preview is blank), then closes the sheet. Send errors are
 * ignored.
 */
internal suspend fun sendCustomStickerMessage(
    repository: DorvefenRepository,
    chatId: String,
    custom: CustomSticker,
    currentUserName: String,
    showStickerAvatarSheet: MutableState<Boolean>,
) {
    try {
        // An empty or whitespace-only preview falls back to the emoji, so the payload may be plain
        // text.
        val payload = custom.previewBase64.ifBlank { custom.emoji }
        // Unlike built-in stickers, this also passes the sticker's id, video flag and frames.
        repository.sendMessage(
            chatId = chatId,
            text = custom.name,
            senderName = currentUserName,
            mediaType = "sticker",
            mediaUrl = payload,
            stickerId = custom.id,
            isVideo = custom.isVideo,
            framesJson = custom.framesJson,
        )
    } catch (_: Exception) { }
    showStickerAvatarSheet.value = false
}
