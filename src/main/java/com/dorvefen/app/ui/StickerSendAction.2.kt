package com.dorvefen.app.ui

import com.dorvefen.app.model.DorvefenSticker

/**
 * Binds one sticker to the send callback as a no-argument action.
 */
private class StickerSendAction(
    private val onSendSticker: (DorvefenSticker) -> Unit,
    private val sticker: DorvefenSticker
) : () -> Unit {
    override fun invoke() {
        onSendSticker(sticker)
    }
}
