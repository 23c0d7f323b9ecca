/*
 * Click handler for a photo in a message that either toggles selection or fills the shared
 * full-screen viewer state with the photo URL and sender label.
 */
package com.dorvefen.app.ui

import androidx.compose.runtime.MutableState

import com.dorvefen.app.model.Message

internal class ChatDetailPhotoPreviewClick(
    private val isSelectionMode: Boolean,
    private val toggleSelectMessage: (Message) -> Unit,
    private val message: Message,
    private val isMe: Boolean,
    private val fullScreenPhotoUrl: MutableState<String?>,
    private val fullScreenSenderName: MutableState<String?>,
    private val fullScreenIsProfileAvatar: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(url: String) {
        if (isSelectionMode) toggleSelectMessage(message)
        else {
            fullScreenPhotoUrl.value = url
            // Own messages are labelled "You" instead of the sender name.
            fullScreenSenderName.value = if (isMe) "You" else message.senderName
            // Cleared so a profile-avatar flag left from an earlier view does not carry over.
            fullScreenIsProfileAvatar.value = false
        }
    }
}
