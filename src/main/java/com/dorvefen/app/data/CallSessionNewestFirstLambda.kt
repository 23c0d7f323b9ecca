package com.dorvefen.app.data

import com.dorvefen.app.model.CallSession
import java.util.Comparator

class CallSessionNewestFirstLambda : Comparator<CallSession> {
    override fun compare(a: CallSession, b: CallSession): Int {
        // Descending by seconds; sessions in the same second compare equal.
        return compareValues(b.timestamp.seconds, a.timestamp.seconds)
    }
}
