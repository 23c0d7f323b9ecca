/*
 * Flips a channel's follow state by sending the repository the opposite of isFollowing.
 */
package com.dorvefen.app.ui

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Channel

// ── Follow / Unfollow ──
internal suspend fun toggleFollow(repository: DorvefenRepository, channel: Channel, isFollowing: Boolean) {
    repository.followChannel(channel.id, !isFollowing)
}
