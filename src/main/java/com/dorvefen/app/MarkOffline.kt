/*
 * Marks the user offline and discards any exception the update throws.
 */
package com.dorvefen.app

import com.dorvefen.app.data.DorvefenRepository

internal suspend fun markOffline(repository: DorvefenRepository) {
    try {
        repository.updateOnlineStatus(false)
    } catch (_: Exception) {}
}
