/*
 * Streams a channel's posts: stored posts first, then updates from localUpdateBus and a Firestore
 * listener run through attachRecoverableListener. A shared BooleanRef records whether anything was
 * sent, so the quota-shield and listener-error fallbacks fire only before the first emission.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.dorvefen.app.model.ChannelPost
import com.dorvefen.app.model.toChannelPostCompat
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal suspend fun ProducerScope<List<ChannelPost>>.produceChannelPosts(
    repository: DorvefenRepository,
    chId: String,
) {
    val localInitial = repository.localStore.getChannelPosts(chId)
    // The flag starts true only when the store already holds posts for this channel.
    val hasEmitted = Ref.BooleanRef().also { it.element = localInitial.isNotEmpty() }
    if (hasEmitted.element) trySend(localInitial)

    val busJob = launch {
        collectChannelPostUpdates(chId, hasEmitted, repository)
    }

    // With the quota shield active and nothing cached, an empty list is sent so collectors still
    // receive a value.
    if (!hasEmitted.element && DorvefenRepository.isQuotaShieldActive(repository.context)) {
        trySend(emptyList())
    }

    val listenerJob = repository.attachRecoverableListener(
        this,
        "ChannelPosts($chId)",
        false,
    ) { onHealthy, onFatalError ->
        attachPostsListener(repository, chId, hasEmitted, onHealthy, onFatalError)
    }

    // Closing the flow cancels both the bus collection and the listener job.
    awaitClose {
        busJob.cancel()
        listenerJob.cancel()
    }
}

private fun ProducerScope<List<ChannelPost>>.attachPostsListener(
    repository: DorvefenRepository,
    chId: String,
    hasEmitted: Ref.BooleanRef,
    onHealthy: () -> Unit,
    onFatalError: (FirebaseFirestoreException) -> Unit,
): ListenerRegistration {
    // Listen to the newest 50 posts, ordered by timestamp ascending.
    // On a listener error the feed falls back to the local cache.
    val query = repository.firestore.collection("channels").document(chId).collection("posts")
        .orderBy("timestamp", Query.Direction.ASCENDING)
        .limitToLast(50L)
    return query.addSnapshotListener { snap, err ->
        if (err != null) {
            // On error, stored posts are sent only if nothing was emitted yet; onFatalError runs
            // either way.
            if (!hasEmitted.element) {
                trySend(repository.localStore.getChannelPosts(chId))
            }
            onFatalError(err)
            return@addSnapshotListener
        }
        onHealthy()
        hasEmitted.element = true
        // Documents that toChannelPostCompat cannot map are dropped, and a null snapshot counts as
        // empty.
        val posts = snap?.documents?.mapNotNull { it.toChannelPostCompat() } ?: emptyList()
        repository.localStore.upsertChannelPosts(posts)
        // An empty snapshot sends the stored posts instead of an empty list.
        trySend(posts.ifEmpty { repository.localStore.getChannelPosts(chId) })
    }
}
