package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.UserProfile
import kotlinx.coroutines.CoroutineScope

/**
 * Opens (or creates) a direct 1-on-1 conversation with [targetUser] and navigates
 * to the chat screen.
 */
suspend fun openDirectChat(
    repository: DorvefenRepository,
    targetUser: UserProfile,
    onNavigateToChat: ((Chat) -> Unit)?,
) {
    val directChat = repository.createOrGetDirectChat(targetUser)
    // With no callback the chat is still created or fetched, just not opened.
    if (onNavigateToChat != null) {
        onNavigateToChat(directChat)
    }
}

suspend fun openDirectChat(repository: DorvefenRepository, profile: UserProfile, onOpenChat: (Chat) -> Unit, context: Context) {
    try {
        // Failures here or inside onOpenChat show the same toast and are not rethrown.
        val chat = repository.createOrGetDirectChat(profile)
        onOpenChat(chat)
    } catch (e: Exception) {
        Toast.makeText(context, "Could not open chat", Toast.LENGTH_SHORT).show()
    }
}

/** The new-chat sheet's open: one at a time, as StartChatClick; with [closeSheet] the sheet closes on success. */
fun openDirectChat(
    scope: CoroutineScope,
    isOpeningChatState: MutableState<Boolean>,
    repository: DorvefenRepository,
    onChatSelected: (Chat) -> Unit,
    context: Context,
    showNewChatSheetState: MutableState<Boolean>,
    user: UserProfile,
    closeSheet: Boolean = true,
) = StartChatClick(scope, isOpeningChatState, repository, user, { chat ->
    if (closeSheet) showNewChatSheetState.value = false
    onChatSelected(chat)
}, context)()
