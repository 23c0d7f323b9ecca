/*
 * Sends the group-info permission to the repository, keyed by the chat's id or, when that is
 * empty, its chatId.
 */
package com.dorvefen.app.ui.components

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat

internal suspend fun applyGroupInfoPermission(repository: DorvefenRepository, liveChat: Chat, onlyAdmin: Boolean) {
    repository.setGroupInfoPermission(liveChat.id.ifEmpty { liveChat.chatId }, onlyAdmin)
}
