/*
 * Forwards the reel's id and its current likes value to the repository's like toggle.
 */
package com.dorvefen.app.ui.insta

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.InstaPost

/** Like or un-like a reel. */
internal suspend fun toggleReelLike(repository: DorvefenRepository, reel: InstaPost) {
    repository.toggleLikeInstaPost(reel.id, reel.likes)
}
