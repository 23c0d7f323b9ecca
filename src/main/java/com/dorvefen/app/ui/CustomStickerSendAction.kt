/*
 * Binds one sticker to an optional send callback as a click lambda; invoking it with a null
 * callback does nothing.
 */
package com.dorvefen.app.ui

import com.dorvefen.app.model.CustomSticker

class CustomStickerSendAction(private val onSendCustomSticker: ((CustomSticker) -> Unit)?, private val customSticker: CustomSticker) : () -> kotlin.Unit {
    override fun invoke() {
        this.sendSticker()
    }

    fun sendSticker() {
        onSendCustomSticker?.invoke(customSticker)
    }
}
