/*
 * Forwards each given message to one chat through the repository, then shows a toast with the
 * message count and the display name passed in.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.Message

internal suspend fun chatDetailForwardMessages(
    targetsCopy: List<Message>,
    context: Context,
    fName: String,
    repository: DorvefenRepository,
    chat: Chat,
    currentUserName: String,
) {
    // Messages are forwarded one at a time, each call awaited in turn; a throw stops the remaining
    // forwards and skips the toast.
    targetsCopy.forEach { msg ->
        // Falls back to chatId when the chat has no id
        repository.forwardMessage(
            chat.id.ifEmpty { chat.chatId },
            msg,
            currentUserName,
        )
    }
    // The count is the list size, for example 3 gives "Forwarded 3 message(s)".
    Toast.makeText(
        context,
        "Forwarded ${targetsCopy.size} message(s) to $fName",
        Toast.LENGTH_SHORT,
    ).show()
}
