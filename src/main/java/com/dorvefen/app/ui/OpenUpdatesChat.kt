/*
 * Follows the support opener's flow but with a fixed broadcast profile: invoke suspends while the
 * repository returns the direct chat, then hands that chat to onStartChat. Any exception along the
 * way becomes a short toast rather than propagating.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.UserProfile

class OpenUpdatesChat(
    private val repository: DorvefenRepository,
    private val onStartChat: (Chat) -> Unit,
    private val context: Context
) {
    suspend operator fun invoke() {
        try {
            val broadcastUser = UserProfile(
                id = "dorvefen_official_broadcast",
                displayName = "Pookie Chat",
                phoneNumber = "+1 555 0100",
                about = "Official Announcements Channel",
                isVerified = true
            )
            val chat = repository.createOrGetDirectChat(broadcastUser)
            onStartChat(chat)
        } catch (e: Exception) {
            // e.message can be null, so a generic retry hint is used then.
            Toast.makeText(context, "Could not open updates: ${e.message ?: "Please try again"}", Toast.LENGTH_SHORT).show()
        }
    }
}
