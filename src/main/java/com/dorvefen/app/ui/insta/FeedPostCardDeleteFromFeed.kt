/*
 * A suspend action, run with a coroutine scope, that deletes the captured post from the feed
 * through the repository and then shows a toast.
 */
package com.dorvefen.app.ui.insta

import android.content.Context
import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.InstaPost
import kotlinx.coroutines.CoroutineScope

internal class FeedPostCardDeleteFromFeed(
    private val repository: DorvefenRepository,
    private val post: InstaPost,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.deleteFeedPost(post.id)
        // The toast appears only after deleteFeedPost returns; if it throws, no toast is shown.
        Toast.makeText(context, "Removed from Feed", Toast.LENGTH_SHORT).show()
    }
}
