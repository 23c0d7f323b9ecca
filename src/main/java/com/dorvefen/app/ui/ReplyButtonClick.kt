/*
 * Click handler that checks the reply draft and then starts replyToTicket on the supplied
 * coroutine scope.
 */
package com.dorvefen.app.ui

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.SupportTicket
import kotlinx.coroutines.launch

internal class ReplyButtonClick(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val replyText: androidx.compose.runtime.MutableState<String>,
    private val isReplying: androidx.compose.runtime.MutableState<Boolean>,
    private val repository: DorvefenRepository,
    private val ticket: SupportTicket,
    private val context: android.content.Context,
    private val selectedTicket: androidx.compose.runtime.MutableState<SupportTicket?>,
) : () -> Unit {
    override fun invoke() {
        // Empty or whitespace-only drafts return early and leave isReplying untouched.
        if (replyText.value.isBlank()) return
        // Set before launching, and replyToTicket clears it again on both success and failure.
        isReplying.value = true
        scope.launch {
            replyToTicket(repository, ticket, context, replyText, selectedTicket, isReplying)
        }
    }
}
