/*
 * Orders chats newest first by last-message seconds; chats within the same second compare equal.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.Chat

internal class ChatLastMessageDescending : Comparator<Chat> {
    override fun compare(a: Chat, b: Chat): Int =
        b.lastMessageTimestamp.seconds.compareTo(a.lastMessageTimestamp.seconds)
}
