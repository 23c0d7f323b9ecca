/*
 * Collects the shared bus with a UsersBusCollector bound to this repository and producer scope;
 * run stays suspended for as long as that collection runs.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.UserProfile
import kotlinx.coroutines.channels.ProducerScope

class UsersBusJob(
    private val repository: DorvefenRepository,
    private val scope: ProducerScope<List<UserProfile>>
) {
    suspend fun run() {
        DorvefenRepository.localUpdateBus.collect(
            UsersBusCollector(
                repository = repository,
                scope = scope
            )
        )
    }
}
