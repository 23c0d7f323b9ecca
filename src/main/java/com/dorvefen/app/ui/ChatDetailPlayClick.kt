/*
 * Play button handler for a voice message that toggles selection, stops playback, or starts it at
 * the current speed, tracking the playing message id in shared state.
 */
package com.dorvefen.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.dorvefen.app.model.Message
import com.dorvefen.app.util.VoicePlayer

internal class ChatDetailPlayClick(
    private val isSelectionMode: Boolean,
    private val toggleSelectMessage: (Message) -> Unit,
    private val message: Message,
    private val player: VoicePlayer,
    private val currentlyPlayingMessageId: MutableState<String?>,
    private val playbackSpeed: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        // isSelectionMode is a plain value fixed when the handler is built.
        if (isSelectionMode) toggleSelectMessage(message)
        else if (currentlyPlayingMessageId.value == message.id) {
            // Tapping the message that is already playing stops it.
            player.stop(); currentlyPlayingMessageId.value = null
        } else {
            // Set before play starts so the UI marks this message as playing right away.
            currentlyPlayingMessageId.value = message.id
            // The completion callback clears the id when playback ends.
            player.play(message.mediaUrl, playbackSpeed.floatValue) { currentlyPlayingMessageId.value = null }
        }
    }
}
