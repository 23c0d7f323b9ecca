package com.dorvefen.app.data

import com.dorvefen.app.model.DesktopLinkSession
import kotlin.comparisons.compareValues

private class DesktopLinkSessionComparator<T> : Comparator<T> {
    /**
     * b before a puts the most recently active session first.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (b as DesktopLinkSession).lastActiveMs,
        (a as DesktopLinkSession).lastActiveMs
    )
}
