package com.dorvefen.app.ui.insta

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.InstaPost

/** Counts a reel view only when its page is the current one. */
internal suspend fun recordReelView(
    isCurrentPage: Boolean,
    repository: DorvefenRepository,
    reel: InstaPost
) {
    // Pages composed while not on screen must not add to the view count.
    if (isCurrentPage) {
        repository.recordFeedView(reel.id)
    }
}
