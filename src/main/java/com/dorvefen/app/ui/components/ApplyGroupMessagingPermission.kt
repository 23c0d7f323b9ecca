/*
 * Stores whether only admins may message in a group, keyed by id or, if empty, chatId, then toasts
 * the new setting.
 */
package com.dorvefen.app.ui.components

import android.content.Context
import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat

internal suspend fun applyGroupMessagingPermission(repository: DorvefenRepository, liveChat: Chat, onlyAdmin: Boolean, context: Context) {
    val chatId = liveChat.id.ifEmpty { liveChat.chatId }
    repository.setGroupMessagingPermission(chatId, onlyAdmin)
    // The toast only runs after the repository call returns; if that call throws, no toast
    // appears.
    Toast.makeText(context, if (onlyAdmin) "Only Admins can send messages now" else "All members can send messages", Toast.LENGTH_SHORT).show()
}
