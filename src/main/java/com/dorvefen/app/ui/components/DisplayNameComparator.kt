/*
 * Wraps another member comparator and breaks only its ties by display name, in natural
 * case-sensitive String order.
 */
package com.dorvefen.app.ui.components

import com.dorvefen.app.model.UserProfile
import kotlin.comparisons.compareValues

internal class DisplayNameComparator(private val previous: Comparator<UserProfile>) : Comparator<UserProfile> {
    override fun compare(a: UserProfile, b: UserProfile): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(a.displayName, b.displayName)
    }
}
