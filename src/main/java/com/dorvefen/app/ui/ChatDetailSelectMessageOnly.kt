/*
 * Click handler that toggles a message's selection only while selection mode is on.
 */
package com.dorvefen.app.ui

import com.dorvefen.app.model.Message

internal class ChatDetailSelectMessageOnly(
    private val isSelectionMode: Boolean,
    private val toggleSelectMessage: (Message) -> Unit,
    private val message: Message,
) : () -> Unit {
    override fun invoke() {
        // Outside selection mode the click does nothing.
        if (isSelectionMode) toggleSelectMessage(message)
    }
}
