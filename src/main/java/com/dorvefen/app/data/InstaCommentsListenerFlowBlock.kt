/*
 * Streams up to 50 comments of one post, oldest first, from a Firestore snapshot listener into the
 * producer scope, inside the repository's recoverable listener. Each snapshot replaces the whole
 * list. The listener job is cancelled once the channel closes.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.Query
import com.dorvefen.app.model.InstaComment
import com.dorvefen.app.model.toInstaCommentCompat
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

@Suppress("unused", "FunctionName")
internal class InstaCommentsListenerFlowBlock(
    private val repository: DorvefenRepository,
    private val pid: String,
    private val scope: ProducerScope<List<InstaComment>>
) {
    private var hasEmitted = false

    suspend fun run() {
        // When the secondary quota flag is on, an empty list goes out first so collectors get a
        // value before any snapshot arrives.
        if (DorvefenRepository.isSecondaryQuotaActive()) {
            scope.trySend(emptyList())
        }

        val listenerJob = repository.attachRecoverableListener(
            scope,
            "FeedComments($pid)",
            false
        ) { onHealthy, onFatalError ->
            repository.firestore.collection("insta_posts")
                .document(pid).collection("comments")
                .orderBy("timestamp", Query.Direction.ASCENDING)
                .limit(50)
                .addSnapshotListener { snapshot, error ->
                    if (error != null) {
                        // An error before the first snapshot still sends an empty list; later
                        // errors keep the last list shown.
                        if (!hasEmitted) scope.trySend(emptyList())
                        onFatalError(error)
                        return@addSnapshotListener
                    }
                    onHealthy()
                    hasEmitted = true
                    // Documents that fail conversion are dropped; a null snapshot gives an empty
                    // list.
                    val list = snapshot?.documents?.mapNotNull { it.toInstaCommentCompat() } ?: emptyList()
                    scope.trySend(list)
                }
        }
        scope.awaitClose { listenerJob.cancel() }
    }
}
