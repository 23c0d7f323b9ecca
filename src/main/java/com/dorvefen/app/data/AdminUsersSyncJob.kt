package com.dorvefen.app.data

/**
 * Suspends while the repository refreshes its users directory, passing true to
 * refreshUsersDirectory.
 */
internal suspend fun DorvefenRepository.syncAdminUsersDirectory() {
    refreshUsersDirectory(true)
}
