/*
 * Click handler for a PDF message that either toggles its selection or sets it as the PDF to open.
 */
package com.dorvefen.app.ui

import androidx.compose.runtime.MutableState

import com.dorvefen.app.model.Message

internal class ChatDetailPdfOpenClick(
    private val isSelectionMode: Boolean,
    private val toggleSelectMessage: (Message) -> Unit,
    private val message: Message,
    private val selectedPdfMessage: MutableState<Message?>,
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        // Selection toggles the message captured at construction, while opening stores the msg
        // argument.
        if (isSelectionMode) toggleSelectMessage(message)
        else selectedPdfMessage.value = msg
    }
}
