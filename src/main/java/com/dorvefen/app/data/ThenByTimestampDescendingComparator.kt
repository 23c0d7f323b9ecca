/*
 * Uses the wrapped comparator first and breaks its ties by putting the newest timestamp first.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.InstaPost

internal class ThenByTimestampDescendingComparator(
    private val thenByDescending: Comparator<InstaPost>
) : Comparator<InstaPost> {
    override fun compare(a: InstaPost, b: InstaPost): Int {
        val prev = thenByDescending.compare(a, b)
        if (prev != 0) return prev
        // Timestamps become milliseconds, and reading b first reverses the order. For example, a
        // at 5s and b at 9s gives compareValues(9000, 5000) > 0, so b comes first.
        val ta = b.timestamp.seconds * 1000L + b.timestamp.nanoseconds / 1_000_000L
        val tb = a.timestamp.seconds * 1000L + a.timestamp.nanoseconds / 1_000_000L
        return compareValues(ta, tb)
    }
}
