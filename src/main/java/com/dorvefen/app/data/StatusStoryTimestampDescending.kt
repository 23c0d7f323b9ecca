/*
 * Orders status stories newest first by comparing timestamp seconds in reverse.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.StatusStory

class StatusStoryTimestampDescending : Comparator<StatusStory> {
    override fun compare(a: StatusStory, b: StatusStory): Int =
        compareValues(b.timestamp.seconds, a.timestamp.seconds)
}
