/*
 * Fetches the sender's profile and, if it has a photo URL, writes that photo into the popup state.
 */
package com.dorvefen.app

import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.NotificationItem

internal suspend fun refreshSenderPhoto(
    repository: DorvefenRepository,
    notif: NotificationItem,
    state: MutableState<NotificationItem?>,
) {
    val senderProf = repository.getUserProfile(notif.senderId)
    // A missing profile or photo gives an empty string, which leaves the state untouched.
    val photo = senderProf?.photoUrl ?: ""
    if (photo.isNotEmpty()) {
        val current = state.value
        // Only update the popup if it still shows this notification
        if (current?.id == notif.id) {
            state.value = notif.copy(senderPhoto = photo)
        }
    }
}
