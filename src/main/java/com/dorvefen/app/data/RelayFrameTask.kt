/*
 * Hands one relay frame's type and JSON body, with the shared repository core, to the repository's
 * frame handler when run.
 */
package com.dorvefen.app.data

import android.util.Log
import org.json.JSONObject

internal class RelayFrameTask(
    private val repository: DorvefenRepository,
    private val sharedCore: DorvefenRepository.RepositoryCore,
    private val type: String,
    private val json: JSONObject
) {
    suspend fun run() {
        // A failing frame is logged and does not propagate.
        try {
            repository.handleIncomingRelayFrame(sharedCore, type, json)
        } catch (e: Exception) {
            // Only the message and frame type are logged, not the stack trace.
            Log.w("DorvefenRepo", "Relay frame handling error ($type): ${e.message}")
        }
    }
}
