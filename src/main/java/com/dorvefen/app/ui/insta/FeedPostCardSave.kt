/*
 * A suspend action that toggles the saved state of the captured post, handing the repository the
 * savedBy value the post held when built.
 */
package com.dorvefen.app.ui.insta

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.InstaPost
import kotlinx.coroutines.CoroutineScope

internal class FeedPostCardSave(
    private val repository: DorvefenRepository,
    private val post: InstaPost
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.toggleSaveFeedPost(post.id, post.savedBy)
    }
}
