/*
 * Stars or unstars a batch of messages for the current user, then reports the result in a toast.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Message

internal suspend fun toggleStarredMessages(
    targets: List<Message>,
    context: Context,
    allStarred: Boolean,
    currentUid: String,
    repository: DorvefenRepository,
    chatId: String
) {
    for (m in targets) {
        val alreadyStarred = m.starredBy.contains(currentUid)
        // The repository call only toggles, so messages already in the wanted state are skipped
        // rather than flipped back.
        if (allStarred && alreadyStarred) repository.toggleStarMessage(chatId, m.id)
        else if (!allStarred && !alreadyStarred) repository.toggleStarMessage(chatId, m.id)
    }
    // The count covers all targets, including any that were already starred.
    Toast.makeText(
        context,
        if (allStarred) "Removed from starred" else "${targets.size} message(s) starred \u2B50",
        Toast.LENGTH_SHORT
    ).show()
}
