/*
 * Forwards a user together with the chat-opening state, repository, callback and context to
 * openDirectChat, in the same form as the private wrapper in OpenDirectChatAction.kt.
 */
package com.dorvefen.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.UserProfile
import kotlinx.coroutines.CoroutineScope

private fun OpenDirectChatSecondaryAction(
    user: UserProfile,
    scope: CoroutineScope,
    isOpeningChatState: MutableState<Boolean>,
    repository: DorvefenRepository,
    onChatSelected: (Chat) -> Unit,
    context: Context,
    showNewChatSheetState: MutableState<Boolean>,
) {
    // Leaves out the final boolean that openDirectChatAction passes as true.
    openDirectChat(
        scope = scope,
        isOpeningChatState = isOpeningChatState,
        repository = repository,
        onChatSelected = onChatSelected,
        context = context,
        showNewChatSheetState = showNewChatSheetState,
        user = user
    )
}
