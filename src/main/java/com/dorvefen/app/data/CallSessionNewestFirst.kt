/*
 * Orders call sessions newest first by comparing timestamp seconds in swapped order, so 200 sorts
 * before 100 and equal seconds give 0.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.CallSession
import java.util.Comparator

class CallSessionNewestFirst : Comparator<CallSession> {
    override fun compare(a: CallSession, b: CallSession): Int {
        return compareValues(b.timestamp.seconds, a.timestamp.seconds)
    }
}
