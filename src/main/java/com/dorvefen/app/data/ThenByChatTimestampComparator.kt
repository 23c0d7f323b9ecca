/*
 * Wraps another chat comparator and, only where it returns zero, orders chats by
 * lastMessageTimestamp seconds, newest first.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.Chat

class ThenByChatTimestampComparator(
    private val previousComparator: Comparator<Chat>,
) : Comparator<Chat> {
    override fun compare(
        a: Chat,
        b: Chat,
    ): Int =
        previousComparator.compare(a, b)
            .takeIf { it != 0 }
            ?: compareValues(
                b.lastMessageTimestamp.seconds,
                a.lastMessageTimestamp.seconds,
            )
}
