/*
 * In selection mode, this handler toggles the message's selection. Otherwise it puts the message
 * into the shared reactions-sheet state and replaces any message already there.
 */
package com.dorvefen.app.ui

import com.dorvefen.app.model.Message

internal class ReactionsSheetAction(
    private val isSelectionMode: Boolean,
    private val toggleSelectMessage: (Message) -> Unit,
    private val message: Message,
    private val reactionsSheetMessage: androidx.compose.runtime.MutableState<Message?>
) : () -> Unit {
    override fun invoke() {
        if (isSelectionMode) {
            toggleSelectMessage(message)
        } else {
            reactionsSheetMessage.value = message
        }
    }
}
