package com.dorvefen.app.ui

import android.widget.Toast
import com.dorvefen.app.model.Message

// Toggles the star on a message and reports the new state with a toast.
suspend fun toggleStarAndAnnounce(
    repository: com.dorvefen.app.data.DorvefenRepository,
    chatId: String,
    heldMsg: Message,
    context: android.content.Context,
    alreadyStarred: Boolean
) {
    repository.toggleStarMessage(chatId, heldMsg.id)
    // The toast uses the state passed in before the toggle, so it is never re-read.
    Toast.makeText(context, if (alreadyStarred) "Unstarred" else "Starred ⭐", Toast.LENGTH_SHORT).show()
}
