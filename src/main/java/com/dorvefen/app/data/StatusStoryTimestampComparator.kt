package com.dorvefen.app.data

import com.dorvefen.app.model.StatusStory
import kotlin.comparisons.compareValues

private class StatusStoryTimestampComparator<T> : Comparator<T> {
    /**
     * b before a sorts newest first; the casts throw unless T is StatusStory.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (b as StatusStory).timestamp.seconds,
        (a as StatusStory).timestamp.seconds
    )
}
