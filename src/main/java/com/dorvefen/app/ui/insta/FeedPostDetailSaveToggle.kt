package com.dorvefen.app.ui.insta

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.InstaPost

/** Save or un-save a feed post. */
internal suspend fun toggleDetailSave(repository: DorvefenRepository, post: InstaPost) {
    // Uses the same repository call as toggleReelSave, with this post's id and savedBy.
    repository.toggleSaveFeedPost(post.id, post.savedBy)
}
