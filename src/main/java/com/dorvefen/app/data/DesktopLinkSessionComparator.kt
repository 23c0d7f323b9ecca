/*
 * Sorts link sessions newest first: comparing b's lastActiveMs to a's gives descending order, so
 * 500 comes before 200.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.DesktopLinkSession
import kotlin.comparisons.compareValues

private class DesktopLinkSessionComparator : Comparator<DesktopLinkSession> {
    override fun compare(a: DesktopLinkSession, b: DesktopLinkSession): Int = compareValues(
        b.lastActiveMs,
        a.lastActiveMs
    )
}
