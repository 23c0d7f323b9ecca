/*
 * A suspend action, usable as a coroutine launch block, that toggles whether the current user
 * follows the captured post's author through the repository.
 */
package com.dorvefen.app.ui.insta

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.InstaPost
import kotlinx.coroutines.CoroutineScope

internal class FeedPostCardFollowToggle(
    private val repository: DorvefenRepository,
    private val post: InstaPost
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.toggleFollowUser(post.userId)
    }
}
