/*
 * Reads a message aloud with the speech helper. It uses the message text, or the location address
 * when the text is null or blank.
 */
package com.dorvefen.app.ui

import com.dorvefen.app.model.Message
import com.dorvefen.app.util.TtsHelper

internal class SpeakMessageAction(
    private val message: Message,
    private val context: android.content.Context
) : () -> Unit {
    override fun invoke() {
        val textToSpeak = message.text?.takeIf { it.isNotBlank() } ?: message.locationAddress
        // Nothing is spoken when both are blank. The "msg_" key ties the toggle to this message's
        // id.
        if (!textToSpeak.isNullOrBlank()) {
            TtsHelper.toggleSpeak(context, "msg_${message.id}", textToSpeak)
        }
    }
}
