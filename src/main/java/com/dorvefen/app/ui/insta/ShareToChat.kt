/*
 * A suspend action that shares one post into a chat. It builds a one-line message from the post,
 * sends it under the sender's name and then increments the post's share count. Only after that
 * does it clear the shared share selection and show a toast naming the peer. Each step waits for
 * the one before, so a failure in sending skips all the later steps.
 */
package com.dorvefen.app.ui.insta

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.InstaPost
import com.dorvefen.app.model.UserProfile
import kotlinx.coroutines.CoroutineScope

internal class ShareToChat(
    private val post: InstaPost,
    private val myProfile: UserProfile?,
    private val repository: DorvefenRepository,
    private val chat: Chat,
    private val context: Context,
    private val peerName: String,
    private val selectedPostForShare: MutableState<InstaPost?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only the exact value "reel" gets the Reel label; any other postType, including "Reel",
        // is labelled Post.
        val typeLabel = if (post.postType == "reel") "Reel" else "Post"
        // A blank profile name falls back to the signed-in user's name; a missing one goes straight to the default
        val senderName = myProfile?.displayName?.let { name ->
            if (name.isBlank()) repository.currentUser?.displayName else name
        } ?: "Pookie User"
        // A blank title falls back to the caption: a title of "  " with the caption "hi" yields
        // "hi".
        val caption = post.title.takeIf { it.isNotBlank() } ?: post.caption
        val text = "✨ Shared $typeLabel from @${post.userUsername}: $caption"

        repository.sendMessage(chat.id, text, senderName)
        repository.incrementFeedShare(post.id)

        // The selection is cleared only after both repository calls succeed, so it stays set if
        // either of them throws.
        selectedPostForShare.value = null
        Toast.makeText(context, "Shared to $peerName!", Toast.LENGTH_SHORT).show()
    }
}
