package com.dorvefen.app.data

import com.dorvefen.app.model.Chat

class ChatTimestampComparator<T> : Comparator<Any?> {
    /**
     * Newest first, because b's seconds are compared to a's. Nanoseconds are ignored.
     */
    override fun compare(
        a: Any?,
        b: Any?
    ): Int =
        compareValues(
            (b as Chat).lastMessageTimestamp.seconds,
            (a as Chat).lastMessageTimestamp.seconds
        )
}
