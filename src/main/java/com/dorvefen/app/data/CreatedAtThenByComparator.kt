package com.dorvefen.app.data

import com.dorvefen.app.model.UserProfile
import java.util.Comparator

/** Applies the given comparator first; ties break on ascending creation time. */
class CreatedAtThenByComparator(private val previous: Comparator<UserProfile>) : Comparator<UserProfile> {
    override fun compare(a: UserProfile, b: UserProfile): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // Only whole seconds are compared, so profiles created within the same second compare
        // equal.
        return compareValues(a.createdAt.seconds, b.createdAt.seconds)
    }
}
