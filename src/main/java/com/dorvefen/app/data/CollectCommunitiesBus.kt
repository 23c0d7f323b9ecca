/*
 * Feeds the current user's communities into this producer by collecting the shared bus with a
 * community filter.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.Community
import kotlinx.coroutines.channels.ProducerScope

internal suspend fun ProducerScope<List<Community>>.collectCommunitiesBus(
    repository: DorvefenRepository,
    myUid: String,
) {
    DorvefenRepository.localUpdateBus.collect(CommunitiesUpdateCollector(this, repository, myUid))
}
