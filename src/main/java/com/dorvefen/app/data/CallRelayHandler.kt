package com.dorvefen.app.data

import org.json.JSONObject

/**
 * Replays buffered call signals to [deliver]. Every entry of [pending] received within
 * the last 90 s is delivered. A stashed terminal signal ([stashedBreaking]) no older
 * than 60 s is then delivered for [callId], unless a signal of the same type was
 * already among the buffered ones.
 */
internal fun flushCallRelay(
    pending: List<Triple<String, JSONObject, Long>>?,
    stashedBreaking: Pair<String, Long>?,
    now: Long,
    deliver: (String, JSONObject) -> Unit,
    callId: String
) {
    // A null buffer counts as empty; the stashed signal is still considered.
    val snapshot = pending?.toList() ?: emptyList()
    for ((type, payload, receivedAt) in snapshot) {
        // Inclusive bound: an entry exactly 90 000 ms old is still delivered.
        if (now - receivedAt <= 90_000L) {
            try {
                deliver(type, payload)
            } catch (e: Exception) {
                // A failing handler must not stop the remaining signals.
            }
        }
    }
    if (stashedBreaking != null && now - stashedBreaking.second <= 60_000L) {
        // Checked against the whole snapshot, so a same-type entry too old to deliver still
        // suppresses the stash.
        val alreadyDispatched = snapshot.any { it.first == stashedBreaking.first }
        if (!alreadyDispatched) {
            try {
                deliver(stashedBreaking.first, JSONObject().apply {
                    put("callId", callId)
                    put("signalType", stashedBreaking.first)
                })
            } catch (e: Exception) {
                // Delivery failures are ignored.
            }
        }
    }
}
