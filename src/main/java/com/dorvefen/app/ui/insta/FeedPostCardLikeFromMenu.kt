/*
 * Makes the same repository call as the card's like action, toggling the like on the captured post
 * with the likes value from construction time.
 */
package com.dorvefen.app.ui.insta

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.InstaPost
import kotlinx.coroutines.CoroutineScope

internal class FeedPostCardLikeFromMenu(
    private val repository: DorvefenRepository,
    private val post: InstaPost
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.toggleLikeInstaPost(post.id, post.likes)
    }
}
