/*
 * Sets the mute flag for a chat through the repository and reports the new state in a toast.
 */
package com.dorvefen.app.ui.components

import android.content.Context
import android.widget.Toast

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.UserProfile

internal suspend fun setChatMutedNotifications(
    chatId: String,
    user: UserProfile,
    repository: DorvefenRepository,
    checked: Boolean,
    context: Context,
) {
    // An empty chatId falls back to the user's id, which gives one write; a non-empty chatId also
    // sets the flag on the user's id, which gives two writes.
    val targetChatId = if (chatId.isEmpty()) user.id else chatId
    repository.setChatMuted(targetChatId, checked)
    if (chatId.isNotEmpty()) {
        repository.setChatMuted(user.id, checked)
    }
    val message = if (checked) "Notifications muted 🔕" else "Notifications unmuted 🔔"
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
