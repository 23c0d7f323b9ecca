/*
 * Sends a poll built from the dialog state through the repository, and closes the dialog only when
 * the send reports success, so it stays open on failure.
 */
package com.dorvefen.app.ui

import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository

internal suspend fun sendPollFromDialog(
    repository: DorvefenRepository,
    chatId: String,
    cleanOpts: List<String>,
    currentUserName: String,
    pollQuestionInput: MutableState<String>,
    pollAllowMultipleState: MutableState<Boolean>,
    showPollCreatorDialog: MutableState<Boolean>
) {
    // Only the question is trimmed here; the options are passed on as given.
    val cleanQuestion = pollQuestionInput.value.trim()
    val ok = repository.sendPollMessage(
        chatId = chatId,
        question = cleanQuestion,
        options = cleanOpts,
        allowMultiple = pollAllowMultipleState.value,
        senderName = currentUserName
    )
    if (ok) showPollCreatorDialog.value = false
}
