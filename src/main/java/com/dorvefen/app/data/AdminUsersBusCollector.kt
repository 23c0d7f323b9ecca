/*
 * Each update key from a string stream that concerns users triggers a fresh sorted snapshot of all
 * locally stored users, sent into the producer channel.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.UserProfile
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

internal class AdminUsersBusCollector(
    private val repository: DorvefenRepository,
    private val scope: ProducerScope<List<UserProfile>>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Other keys are ignored: "user_42" triggers a reload, but "chats" does not.
        if (value == "users" || value.startsWith("user_")) {
            scope.trySend(
                AdminAllUsersFlow.buildSorted(
                    repository,
                    repository.localStore.getAllUsers()
                )
            )
        }
    }
}
