/*
 * Feeds the shared local update bus into this producer channel through AdminUsersBusCollector,
 * suspending while collection runs.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.UserProfile
import kotlinx.coroutines.channels.ProducerScope

internal suspend fun ProducerScope<List<UserProfile>>.collectAdminUserBus(repository: DorvefenRepository) {
    DorvefenRepository.localUpdateBus.collect(AdminUsersBusCollector(repository, this))
}
