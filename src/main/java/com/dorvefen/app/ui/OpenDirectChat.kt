package com.dorvefen.app.ui

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.UserProfile

suspend fun openDirectChat(
    repository: DorvefenRepository,
    targetUser: UserProfile,
    onNavigateToChat: ((Chat) -> Unit)?,
) {
    val directChat = repository.createOrGetDirectChat(targetUser)
    // With no callback the chat is still created or fetched, just not opened.
    if (onNavigateToChat != null) {
        onNavigateToChat(directChat)
    }
}
