/*
 * Reacts to update-bus tags by rereading one user's profile from the cache or local store, merging
 * relay presence, and pushing it into the profile producer.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.UserProfile
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

internal class UserProfileBusCollector(
    private val uid: String,
    private val repository: DorvefenRepository,
    private val scope: ProducerScope<UserProfile?>
) : FlowCollector<String> {
    override suspend fun emit(tag: String) {
        // Only this user's tag or the broad users tag triggers a reload, and a null profile sends
        // nothing.
        if (tag == "user_$uid" || tag == "users") {
            val cached = repository.profileCache[uid]?.first ?: repository.localStore.getUser(uid)
            val profile = cached?.let { repository.mergeWithRelayPresence(uid, it) }
            profile?.let { scope.trySend(it) }
        }
    }
}
