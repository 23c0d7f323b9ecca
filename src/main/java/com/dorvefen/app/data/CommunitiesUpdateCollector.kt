/*
 * Resends the user's communities from the local store when the bus reports a "communities" or
 * "chats" change; other keys are ignored.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.Community
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

internal class CommunitiesUpdateCollector(
    private val scope: ProducerScope<List<Community>>,
    private val repository: DorvefenRepository,
    private val myUid: String,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Only the bare "chats" key counts here, so per-chat keys such as "chat_42" do not reload
        // communities.
        if (value == "communities" || value == "chats") {
            scope.trySend(repository.localStore.getAllCommunities(myUid))
        }
    }
}
