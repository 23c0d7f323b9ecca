/*
 * Handles a click by opening a direct chat with one user, with at most one request at a time. The
 * shared isOpeningChat flag gates invoke, is set before launching in the given scope, and is reset
 * once the attempt ends.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.UserProfile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class StartChatClick(
    private val scope: CoroutineScope,
    private val isOpeningChat: MutableState<Boolean>,
    private val repository: DorvefenRepository,
    private val user: UserProfile,
    private val onStartChat: (Chat) -> Unit,
    private val context: Context
) : () -> Unit {
    override operator fun invoke() {
        // Clicks that arrive while a request is running are dropped.
        if (isOpeningChat.value) return
        isOpeningChat.value = true
        scope.launch {
            try {
                val chat = repository.createOrGetDirectChat(user)
                onStartChat(chat)
            } catch (error: Exception) {
                Toast.makeText(context, "Could not open chat: ${error.message ?: "Please try again"}", Toast.LENGTH_SHORT).show()
            } finally {
                // Reset in finally so that an error cannot leave later clicks blocked.
                isOpeningChat.value = false
            }
        }
    }
}
