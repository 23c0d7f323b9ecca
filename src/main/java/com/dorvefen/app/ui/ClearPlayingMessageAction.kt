/*
 * Clears the shared playing-message id, so no message is marked as playing any longer.
 */
package com.dorvefen.app.ui

internal class ClearPlayingMessageAction(
    private val currentlyPlayingMessageId: androidx.compose.runtime.MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        currentlyPlayingMessageId.value = null
    }
}
