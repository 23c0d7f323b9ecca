/*
 * Builds a profile stream for one uid. It first sends the cached or locally stored profile merged
 * with relay presence, then follows bus updates and a recoverable Firestore snapshot listener.
 * Each usable snapshot fills a blank username, refreshes the in-memory cache and local store, and
 * announces the change on the update bus. For the current user it also refreshes cachedMyProfile
 * and the blocked state. Both background jobs are cancelled when the stream closes.
 */
package com.dorvefen.app.data

import android.util.Log
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.model.toUserProfileCompat
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.launch

internal suspend fun ProducerScope<UserProfile?>.profileFlowBody(repository: DorvefenRepository, uid: String) {
    // Each cache entry pairs a profile with the time it was stored, and the local store is read
    // only on a cache miss.
    val cached = repository.profileCache[uid]?.first ?: repository.localStore.getUser(uid)
    val initialMerged = cached?.let { repository.mergeWithRelayPresence(uid, it) }
    if (initialMerged != null) {
        // Prime the in-memory cache with the initial profile.
        repository.profileCache[uid] = initialMerged to System.currentTimeMillis()
        // For the current user, also prime cachedMyProfile and the blocked state.
        if (uid == repository.currentUserId) {
            repository.cachedMyProfile = initialMerged
            repository.syncBlockedStateFromProfile(initialMerged)
        }
        trySend(initialMerged)
    }
    // The bus collector runs in its own child job so awaitClose can cancel it. It also receives
    // the user_ tag this listener emits below, which makes it send the merged profile a second
    // time.
    val busJob = launch { DorvefenRepository.localUpdateBus.collect(UserProfileBusCollector(uid, repository, this@profileFlowBody)) }
    // Presence is subscribed only for other users.
    if (uid != repository.currentUserId) {
        repository.core.relayClient.subscribePresence(listOf(uid), true)
    }
    val listenerJob = repository.attachRecoverableListener(
        this,
        "Profile($uid)",
        true
    ) { onHealthy, onFatalError ->
        repository.firestore.collection("users").document(uid).addSnapshotListener { snap, err ->
            if (err != null) {
                val fallback = repository.profileCache[uid]?.first ?: repository.localStore.getUser(uid)
                // On error, the fallback is sent unless it is null while an initial profile was
                // already sent, so a known profile is not replaced by null.
                if (fallback != null || initialMerged == null) trySend(fallback)
                onFatalError(err)
                return@addSnapshotListener
            }
            try {
                onHealthy()
                val rawProfile = snap?.toUserProfileCompat()
                if (rawProfile != null) {
                    if (rawProfile.username.isBlank()) {
                        rawProfile.username = repository.generateAutoUsername(rawProfile.displayName, rawProfile.id)
                    }
                    val profile = repository.mergeWithRelayPresence(uid, rawProfile)
                    repository.profileCache[uid] = profile to System.currentTimeMillis()
                    repository.localStore.upsertUser(profile)
                    DorvefenRepository.localUpdateBus.tryEmit("user_$uid")
                    if (uid == repository.currentUserId) {
                        repository.cachedMyProfile = profile
                        repository.syncBlockedStateFromProfile(profile)
                    }
                    trySend(profile)
                } else {
                    // No profile data. Only treat this as "account deleted" if the
                    // snapshot came from the server (not the local cache) and the
                    // document does not exist.
                    val docExists = snap?.exists() == true
                    val isFromCache = snap?.metadata?.isFromCache == true
                    // A missing document for another user never deletes anything and falls through
                    // to the cached copy.
                    if (snap != null && !docExists && !isFromCache && uid == repository.currentUserId) {
                        // The current user's document is gone on the server: drop the local profile.
                        repository.profileCache.remove(uid)
                        repository.localStore.deleteUser(uid)
                        DorvefenRepository.localUpdateBus.tryEmit("account_deleted_$uid")
                        trySend(null)
                    } else {
                        // Otherwise serve the cached copy.
                        val fallback = repository.profileCache[uid]?.first ?: repository.localStore.getUser(uid)
                        trySend(fallback)
                    }
                }
            } catch (t: Throwable) {
                // Any processing failure is logged and falls back to the cached or stored profile,
                // which may be null.
                Log.w("DorvefenRepo", "Profile($uid) snapshot processing error: ${t.message}")
                val fallback = repository.profileCache[uid]?.first ?: repository.localStore.getUser(uid)
                trySend(fallback)
            }
        }
    }
    // Runs when the collector cancels or the channel closes, and stops both the bus collection and
    // the snapshot listener.
    awaitClose {
        busJob.cancel()
        listenerJob.cancel()
    }
}
