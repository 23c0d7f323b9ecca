/*
 * Resolves the chat behind a tapped in-app notification by passing its chat, sender and message
 * fields to the repository. On success it makes that chat the selected one and dismisses the
 * popup.
 */
package com.dorvefen.app

import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.NotificationItem

internal suspend fun openNotificationChat(
    repository: DorvefenRepository,
    notif: NotificationItem,
    selectedChat: MutableState<Chat?>,
    activeInAppMessagePopup: MutableState<NotificationItem?>,
) {
    // Failures while resolving the chat are ignored; the popup stays open.
    try {
        val built = repository.getOrBuildChatForNotification(
            notif.chatId,
            notif.senderId,
            notif.senderName,
            notif.senderPhoto,
            notif.body,
            notif.createdAtMs,
        )
        // A null result leaves both states untouched, just as an exception does.
        if (built != null) {
            selectedChat.value = built
            activeInAppMessagePopup.value = null
        }
    } catch (_: Exception) {
    }
}
