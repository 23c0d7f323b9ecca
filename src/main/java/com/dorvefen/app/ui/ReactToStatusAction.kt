/*
 * Records an emoji reaction on a status story, then tells the story's author by sending a text
 * message into a direct chat with them, created or fetched from a profile built from the story's
 * user fields.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.StatusStory
import com.dorvefen.app.model.UserProfile

internal class ReactToStatusAction(
    private val repository: DorvefenRepository,
    private val story: StatusStory,
    private val emoji: String,
    private val currentUserName: String,
    private val context: Context
) {
    suspend operator fun invoke() {
        repository.reactToStatus(story.id, emoji)
        val dummyProfile = UserProfile(id = story.userId, displayName = story.userName, phoneNumber = story.userPhone, photoUrl = story.userPhotoUrl)
        val chat = repository.createOrGetDirectChat(dummyProfile)
        // The preview prefers the story text, then its caption, then the word "Story".
        val snippet = if (story.text.isNotEmpty()) story.text else (if (story.caption.isEmpty()) "Story" else story.caption)
        repository.sendMessage(chat.id.ifEmpty { chat.chatId }, "Reacted $emoji to status: \"$snippet\"", currentUserName, "text")
        Toast.makeText(context, "Reacted $emoji", Toast.LENGTH_SHORT).show()
    }
}
