/*
 * Feeds the shared bus into an AllGroupsBusCollector, handing it the repository, the producer
 * scope and the shared reference to the last server group list, so both see changes to it.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.Chat
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope

class GroupsBusJob(
    private val repository: DorvefenRepository,
    private val lastServerGroups: Ref.ObjectRef<List<Chat>>,
    private val scope: ProducerScope<List<Chat>>
) {
    suspend fun run() {
        DorvefenRepository.localUpdateBus.collect(
            AllGroupsBusCollector(
                repository = repository,
                lastServerGroups = lastServerGroups,
                scope = scope
            )
        )
    }
}
