/*
 * A suspend action that toggles the like on the captured post, passing the likes value the post
 * held when this object was built.
 */
package com.dorvefen.app.ui.insta

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.InstaPost
import kotlinx.coroutines.CoroutineScope

internal class FeedPostCardLike(
    private val repository: DorvefenRepository,
    private val post: InstaPost
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.toggleLikeInstaPost(post.id, post.likes)
    }
}
