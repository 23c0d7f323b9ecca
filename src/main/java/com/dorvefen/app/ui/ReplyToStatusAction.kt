/*
 * Sends a reply to a status story as a text message in a direct chat with its author, opened from
 * a profile built from the story's user fields, then shows a toast.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.StatusStory
import com.dorvefen.app.model.UserProfile

internal class ReplyToStatusAction(
    private val story: StatusStory,
    private val repository: DorvefenRepository,
    private val txt: String,
    private val currentUserName: String,
    private val context: Context
) {
    suspend operator fun invoke() {
        val dummyProfile = UserProfile(id = story.userId, displayName = story.userName, phoneNumber = story.userPhone, photoUrl = story.userPhotoUrl)
        val chat = repository.createOrGetDirectChat(dummyProfile)
        val snippet = if (story.text.isNotEmpty()) story.text else (if (story.caption.isEmpty()) "Story" else story.caption)
        // Falls back to chatId when id is empty; the quoted preview and the reply are separated by
        // a newline.
        repository.sendMessage(chat.id.ifEmpty { chat.chatId }, "Replied to status: \"$snippet\"\n$txt", currentUserName, "text")
        Toast.makeText(context, "Reply sent to ${story.userName}", Toast.LENGTH_SHORT).show()
    }
}
