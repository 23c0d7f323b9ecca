/*
 * Replaces the word being typed at the end of the draft with an @mention, and serves as a callback
 * that takes no arguments.
 */
package com.dorvefen.app.ui

import androidx.compose.runtime.MutableState

import com.dorvefen.app.model.UserProfile

internal class MentionInsertAction(
    private val user: UserProfile,
    private val messageTextDelegate: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val lastWord = messageTextDelegate.value.split(" ", "\n").lastOrNull() ?: ""
        // For example, "hi @jo" with username "joan" becomes "hi @joan ". If the draft ends with a
        // space, there is nothing to replace and the mention is appended.
        val base = messageTextDelegate.value.removeSuffix(lastWord)
        val mention = "@" + user.username.ifBlank { user.displayName } + " "
        messageTextDelegate.value = base + mention
    }
}
