package com.dorvefen.app.data

import com.dorvefen.app.model.Chat

class ThenByChatTimestampComparator<T>(
    private val previousComparator: Comparator<Any?>,
) : Comparator<Any?> {
    /**
     * The timestamp breaks ties only when previousComparator returns 0, and newest seconds come
     * first.
     */
    override fun compare(
        a: Any?,
        b: Any?,
    ): Int =
        previousComparator.compare(a, b)
            .takeIf { it != 0 }
            ?: compareValues(
                (b as Chat).lastMessageTimestamp.seconds,
                (a as Chat).lastMessageTimestamp.seconds,
            )
}
