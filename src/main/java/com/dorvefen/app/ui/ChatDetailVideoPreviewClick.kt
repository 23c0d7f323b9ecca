/*
 * Click handler for a video in a message that either toggles selection or fills the shared
 * full-screen video state.
 */
package com.dorvefen.app.ui

import androidx.compose.runtime.MutableState

import com.dorvefen.app.model.Message

internal class ChatDetailVideoPreviewClick(
    private val isSelectionMode: Boolean,
    private val toggleSelectMessage: (Message) -> Unit,
    private val message: Message,
    private val isMe: Boolean,
    private val fullScreenVideoUrl: MutableState<String?>,
    private val fullScreenSenderName: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(url: String) {
        // Selection toggles the captured message; the url argument is used only when opening.
        if (isSelectionMode) toggleSelectMessage(message)
        else {
            fullScreenVideoUrl.value = url
            // Own messages are labelled "You" instead of the sender name.
            fullScreenSenderName.value = if (isMe) "You" else message.senderName
        }
    }
}
