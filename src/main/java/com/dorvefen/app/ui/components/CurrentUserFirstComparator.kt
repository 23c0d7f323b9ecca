/*
 * Wraps another member comparator and, only on its ties, puts the profile with the current uid
 * first.
 */
package com.dorvefen.app.ui.components

import com.dorvefen.app.model.UserProfile
import kotlin.comparisons.compareValues

internal class CurrentUserFirstComparator(
    private val previous: Comparator<UserProfile>,
    private val currentUid: String,
) : Comparator<UserProfile> {
    override fun compare(a: UserProfile, b: UserProfile): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // False sorts before true, so the current user (false) precedes others, and two other
        // profiles stay tied.
        return compareValues(a.id != currentUid, b.id != currentUid)
    }
}
