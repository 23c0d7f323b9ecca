/*
 * Starts a users directory refresh, passing true only when the initial local user list is empty.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.UserProfile

class UsersSyncJob(
    private val repository: DorvefenRepository,
    private val localInitial: List<UserProfile>
) {
    suspend fun run() {
        repository.refreshUsersDirectory(localInitial.isEmpty())
    }
}
