package com.dorvefen.app.data

import com.dorvefen.app.model.UserProfile
import java.util.Comparator

/** Admins sort ahead of non-admins; ties break on the next comparator. */
class AdminFirstComparator : Comparator<UserProfile> {
    override fun compare(a: UserProfile, b: UserProfile): Int {
        // The arguments are swapped so that true sorts before false.
        return compareValues(b.isAdmin, a.isAdmin)
    }
}
