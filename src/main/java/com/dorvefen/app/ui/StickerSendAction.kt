package com.dorvefen.app.ui

import com.dorvefen.app.model.DorvefenSticker

/**
 * Same binding as CustomStickerSendAction: invoking it sends this sticker.
 */
internal class StickerSendAction(
    private val onSendSticker: (DorvefenSticker) -> Unit,
    private val sticker: DorvefenSticker
) : () -> Unit {
    override fun invoke() {
        onSendSticker(sticker)
    }
}
