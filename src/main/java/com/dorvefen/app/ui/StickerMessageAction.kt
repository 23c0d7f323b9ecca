/*
 * In selection mode, a sticker tap toggles selection of the message given at construction.
 * Otherwise the tapped msg argument is stored as the sticker waiting for an action.
 */
package com.dorvefen.app.ui

import com.dorvefen.app.model.Message

internal class StickerMessageAction(
    private val isSelectionMode: Boolean,
    private val toggleSelectMessage: (Message) -> Unit,
    private val message: Message,
    private val selectedStickerMessageForAction: androidx.compose.runtime.MutableState<Message?>
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        if (isSelectionMode) {
            toggleSelectMessage(message)
        } else {
            selectedStickerMessageForAction.value = msg
        }
    }
}
