/*
 * Sets the message being replied to from the msg argument. It does nothing while selection mode is
 * on.
 */
package com.dorvefen.app.ui

import com.dorvefen.app.model.Message

internal class ReplyToMessageAction(
    private val isSelectionMode: Boolean,
    private val replyingToMessage: androidx.compose.runtime.MutableState<Message?>
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        if (!isSelectionMode) {
            replyingToMessage.value = msg
        }
    }
}
