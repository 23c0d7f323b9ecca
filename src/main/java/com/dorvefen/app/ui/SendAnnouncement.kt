/*
 * Posts an official broadcast with the current text through the repository and reports the outcome
 * in a toast.
 */
package com.dorvefen.app.ui

import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository

internal suspend fun sendAnnouncement(
    repository: DorvefenRepository,
    context: android.content.Context,
    broadcastText: androidx.compose.runtime.MutableState<String>,
    isBroadcasting: androidx.compose.runtime.MutableState<Boolean>,
) {
    try {
        repository.postOfficialBroadcast(
            broadcastText.value,
        )
        // The text is cleared only after a successful post; on failure it is kept and only
        // isBroadcasting is reset.
        broadcastText.value = ""
        isBroadcasting.value = false
        Toast.makeText(context, "Announcement broadcasted successfully!", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        isBroadcasting.value = false
        Toast.makeText(context, "Broadcast error: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
