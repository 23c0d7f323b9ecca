/*
 * Opens a direct chat with a fixed, verified support profile: invoke builds the profile, asks the
 * repository for the direct chat with it, and passes the chat to onStartChat. Any exception,
 * including one thrown by the callback, shows a short toast instead.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.UserProfile

class OpenSupportChat(
    private val repository: DorvefenRepository,
    private val onStartChat: (Chat) -> Unit,
    private val context: Context
) {
    suspend operator fun invoke() {
        try {
            val supportUser = UserProfile(
                id = "dorvefen_official_support",
                displayName = "Pookie Chat Support",
                phoneNumber = "",
                about = "Official 24/7 Support",
                isVerified = true
            )
            val chat = repository.createOrGetDirectChat(supportUser)
            onStartChat(chat)
        } catch (e: Exception) {
            // When the exception carries no message, a generic retry hint fills the toast.
            Toast.makeText(context, "Could not open support: ${e.message ?: "Please try again"}", Toast.LENGTH_SHORT).show()
        }
    }
}
