/*
 * Opens the support chat by building a verified profile around the repository's fixed support id.
 * It passes that profile to the same get-or-create call used for direct chats, then selects the
 * result. Any exception shows a short toast with its message, and the selection stays unchanged.
 */
package com.dorvefen.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.UserProfile

suspend fun openSupportChat(
    repository: DorvefenRepository,
    context: Context,
    selectedChatState: MutableState<Chat?>
) {
    try {
        val supportProfile = UserProfile(
            id = DorvefenRepository.SUPPORT_UID,
            displayName = "Pookie Chat Support",
            photoUrl = "",
            about = "Official AI-Powered 24/7 Support",
            isVerified = true
        )
        val chat = repository.createOrGetDirectChat(supportProfile)
        selectedChatState.value = chat
    } catch (e: Exception) {
        Toast.makeText(context, "Could not open support: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
