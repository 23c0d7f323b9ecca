package com.dorvefen.app.ui.insta

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.InstaPost

/** Follow or unfollow the reel's author. */
internal suspend fun toggleReelAuthorFollow(repository: DorvefenRepository, reel: InstaPost) {
    // Follow is keyed by the author's userId, not by the reel id.
    repository.toggleFollowUser(reel.userId)
}
