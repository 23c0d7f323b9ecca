/*
 * On "users" or any tag starting with "user_", rereads all local users and deduplicates them, then
 * stores that result as the repository's in-memory users.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.UserProfile
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

class UsersBusCollector(
    private val repository: DorvefenRepository,
    private val scope: ProducerScope<List<UserProfile>>
) : FlowCollector<String> {
    override suspend fun emit(tag: String) {
        if (tag != "users" && !tag.startsWith("user_")) return
        val localData = repository.localStore.getAllUsers()
        val localMerged = repository.deduplicateUsers(localData, false)
        repository.core.setInMemoryAllUsers(localMerged)
        // The channel gets a second pass with the flag true, while the in-memory copy keeps the
        // false-flag result.
        scope.trySend(repository.deduplicateUsers(localMerged, true))
    }
}
