/*
 * A no-argument function object that passes its stored chat to onOpenChat.
 */
package com.dorvefen.app.ui

import com.dorvefen.app.model.Chat

internal class OpenChatAction(
    private val onOpenChat: (Chat) -> Unit,
    private val grp: Chat,
) : () -> Unit {
    override fun invoke() {
        onOpenChat(grp)
    }
}
