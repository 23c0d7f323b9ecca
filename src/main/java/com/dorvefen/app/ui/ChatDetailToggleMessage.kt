/*
 * Click handler that always toggles the captured message's selection.
 */
package com.dorvefen.app.ui

import com.dorvefen.app.model.Message

internal class ChatDetailToggleMessage(
    private val toggleSelectMessage: (Message) -> Unit,
    private val message: Message,
) : () -> Unit {
    override fun invoke() {
        toggleSelectMessage(message)
    }
}
