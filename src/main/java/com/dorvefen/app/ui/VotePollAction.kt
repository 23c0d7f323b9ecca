/*
 * Casts a vote for the given option index, or toggles the message's selection while selection mode
 * is on.
 */
package com.dorvefen.app.ui

import com.dorvefen.app.model.Message
import kotlinx.coroutines.launch

internal class VotePollAction(
    private val isSelectionMode: Boolean,
    private val toggleSelectMessage: (Message) -> Unit,
    private val message: Message,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val repository: com.dorvefen.app.data.DorvefenRepository,
    private val chatId: String
) : (Int) -> Unit {
    override fun invoke(optIndex: Int) {
        if (isSelectionMode) {
            toggleSelectMessage(message)
        } else {
            // The suspending repository call runs in the scope that was passed in. So invoke
            // returns at once, and the vote is cancelled if that scope is cancelled before the
            // call finishes.
            scope.launch { repository.votePoll(chatId, message.id, optIndex) }
        }
    }
}
