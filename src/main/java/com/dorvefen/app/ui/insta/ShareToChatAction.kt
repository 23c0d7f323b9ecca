/*
 * A no-argument callback that lets a click start the suspend share action. It launches a
 * ShareToChat block in the given scope and returns at once, without waiting for the share to
 * finish. The coroutine lives as long as that scope does, so cancelling the scope can stop the
 * share partway through its steps.
 */
package com.dorvefen.app.ui.insta

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.InstaPost
import com.dorvefen.app.model.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShareToChatAction(
    private val scope: CoroutineScope,
    private val post: InstaPost,
    private val myProfile: UserProfile?,
    private val repository: DorvefenRepository,
    private val chat: Chat,
    private val context: Context,
    private val peerName: String,
    private val selectedPostForShare: MutableState<InstaPost?>
) : Function0<Unit> {
    override fun invoke() {
        scope.launch(block = ShareToChat(post, myProfile, repository, chat, context, peerName, selectedPostForShare))
    }
}
