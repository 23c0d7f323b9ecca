/*
 * Gets or creates a direct chat with the target user, selects it and clears the scanned profile.
 * Any exception shows a short toast with its message instead. Both state writes come after the
 * repository call, so neither state changes on failure.
 */
package com.dorvefen.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.UserProfile

suspend fun openDirectChat(
    repository: DorvefenRepository,
    targetUser: UserProfile,
    context: Context,
    selectedChatState: MutableState<Chat?>,
    scannedUserProfileState: MutableState<UserProfile?>
) {
    try {
        val chat = repository.createOrGetDirectChat(targetUser)
        selectedChatState.value = chat
        scannedUserProfileState.value = null
    } catch (e: Exception) {
        Toast.makeText(context, "Could not open chat: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
