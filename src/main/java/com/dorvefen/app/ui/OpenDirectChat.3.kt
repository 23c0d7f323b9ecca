package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.UserProfile

suspend fun openDirectChat(repository: DorvefenRepository, profile: UserProfile, onOpenChat: (Chat) -> Unit, context: Context) {
    try {
        // Failures here or inside onOpenChat show the same toast and are not rethrown.
        val chat = repository.createOrGetDirectChat(profile)
        onOpenChat(chat)
    } catch (e: Exception) {
        Toast.makeText(context, "Could not open chat", Toast.LENGTH_SHORT).show()
    }
}
