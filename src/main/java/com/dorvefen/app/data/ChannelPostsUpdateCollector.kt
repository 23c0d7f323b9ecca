/*
 * Reacts to localUpdateBus keys for one channel. When the key equals ch_posts_ plus the channel
 * id, it sets the shared flag and sends the stored posts.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.ChannelPost
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/** FlowCollector for the ch_posts_$chId localUpdateBus key. */
internal class ChannelPostsUpdateCollector(
    private val chId: String,
    private val hasEmitted: Ref.BooleanRef,
    private val scope: ProducerScope<List<ChannelPost>>,
    private val repository: DorvefenRepository,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (value == "ch_posts_$chId") {
            // Setting the flag stops the producer's listener-error path from resending stored
            // posts.
            hasEmitted.element = true
            scope.trySend(repository.localStore.getChannelPosts(chId))
        }
    }
}
