/*
 * Forwards the reel's id and savedBy value to the repository's save toggle, as feed posts do.
 */
package com.dorvefen.app.ui.insta

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.InstaPost

/** Save or un-save a reel. */
internal suspend fun toggleReelSave(repository: DorvefenRepository, reel: InstaPost) {
    repository.toggleSaveFeedPost(reel.id, reel.savedBy)
}
