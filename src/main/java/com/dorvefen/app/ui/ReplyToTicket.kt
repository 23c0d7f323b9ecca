/*
 * Sends a reply on a support ticket through the repository, resets the reply form, and reports
 * success or error in a toast.
 */
package com.dorvefen.app.ui

import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.SupportTicket

internal suspend fun replyToTicket(
    repository: DorvefenRepository,
    ticket: SupportTicket,
    context: android.content.Context,
    replyText: androidx.compose.runtime.MutableState<String>,
    selectedTicket: androidx.compose.runtime.MutableState<SupportTicket?>,
    isReplying: androidx.compose.runtime.MutableState<Boolean>,
) {
    try {
        repository.replyToSupportTicket(
            ticket.id,
            replyText.value,
            ticket.userId,
        )
        // The draft and selection are cleared only after a successful send; on failure they keep
        // their values and only isReplying is reset.
        replyText.value = ""
        selectedTicket.value = null
        isReplying.value = false
        Toast.makeText(context, "Reply dispatched to user!", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        isReplying.value = false
        Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
