package com.dorvefen.app.data

import com.dorvefen.app.model.ChannelPost
import kotlinx.coroutines.channels.ProducerScope
import kotlin.jvm.internal.Ref

/** Collects localUpdateBus emissions and re-emits the channel's locally stored posts on a match. */
internal suspend fun ProducerScope<List<ChannelPost>>.collectChannelPostUpdates(
    chId: String,
    hasEmitted: Ref.BooleanRef,
    repository: DorvefenRepository,
) {
    // The collector shares hasEmitted with the Firestore listener, so a matching bus key also
    // counts as an emission.
    DorvefenRepository.localUpdateBus.collect(
        ChannelPostsUpdateCollector(chId, hasEmitted, this, repository),
    )
}
