package com.dorvefen.app.ui

import com.dorvefen.app.data.DorvefenRepository

/**
 * Best effort: any exception from the repository is swallowed here.
 */
internal suspend fun clearTypingStatus(repository: DorvefenRepository, chatId: String) {
    try {
        repository.setTypingStatus(chatId, false)
    } catch (e: Exception) {
        // Failing to clear the typing flag is not worth surfacing
    }
}
