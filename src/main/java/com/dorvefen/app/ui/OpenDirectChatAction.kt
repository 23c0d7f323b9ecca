/*
 * Two wrappers pass a target user, the repository, context, scope and both MutableState flags to
 * openDirectChat, which does the actual work of opening the chat.
 */
package com.dorvefen.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.UserProfile
import kotlinx.coroutines.CoroutineScope

private fun OpenDirectChatAction(
    user: UserProfile,
    scope: CoroutineScope,
    isOpeningChatState: MutableState<Boolean>,
    repository: DorvefenRepository,
    onChatSelected: (Chat) -> Unit,
    context: Context,
    showNewChatSheetState: MutableState<Boolean>,
) {
    // Named arguments are used, so the order here need not match openDirectChat's parameters. The
    // trailing boolean that the public variant sets to true is left out here.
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

fun openDirectChatAction(scope: CoroutineScope, isOpeningChatDelegate: MutableState<Boolean>, repository: DorvefenRepository, onChatSelected: (Chat) -> Unit, context: Context, showNewChatSheetDelegate: MutableState<Boolean>, user: UserProfile) {
    // This call is positional, so the argument order must match openDirectChat's parameters, with
    // user seventh and the extra flag set to true.
    openDirectChat(scope, isOpeningChatDelegate, repository, onChatSelected, context, showNewChatSheetDelegate, user, true)
}
