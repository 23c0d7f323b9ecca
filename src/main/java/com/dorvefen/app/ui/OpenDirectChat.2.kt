package com.dorvefen.app.ui

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.UserProfile

/**
 * Opens (or creates) a direct 1-on-1 conversation with [target] and navigates
 * to the chat screen.
 */
internal suspend fun openDirectChat(
    repository: DorvefenRepository,
    target: UserProfile,
    onNavigateToChat: ((Chat) -> Unit)?,
) {
    // The chat is fetched or created even when no navigation callback is given.
    val chat = repository.createOrGetDirectChat(target)
    // A null callback skips navigation without any error.
    onNavigateToChat?.invoke(chat)
}
