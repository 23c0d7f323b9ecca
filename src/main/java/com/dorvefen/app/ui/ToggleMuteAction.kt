/*
 * Sets a chat's muted flag to the opposite of isMutedActive and toasts the new state.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository

suspend fun toggleMuteAction(repository: DorvefenRepository, chatIdToAct: String, isMutedActive: Boolean, otherUid: String, context: Context) {
    repository.setChatMuted(chatIdToAct, !isMutedActive)
    // Also stores the flag under otherUid when it is non-empty.
    if (otherUid.isNotEmpty()) repository.setChatMuted(otherUid, !isMutedActive)
    Toast.makeText(context, if (!isMutedActive) "Notifications muted 🔕" else "Notifications unmuted 🔔", Toast.LENGTH_SHORT).show()
}
