/*
 * Ensures a direct chat with the target user exists and discards both the returned chat and any
 * exception.
 */
package com.dorvefen.app

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.UserProfile

suspend fun triggerCallChat(repository: DorvefenRepository, targetUser: UserProfile) {
    try {
        repository.createOrGetDirectChat(targetUser)
    } catch (e: Exception) {
        // Errors are ignored
    }
}
