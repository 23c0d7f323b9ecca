/*
 * Callback that selects its ticket and replaces the reply draft with the string it receives.
 */
package com.dorvefen.app.ui

import com.dorvefen.app.model.SupportTicket

internal class TicketSelected(private val ticket: SupportTicket, private val selectedTicket: androidx.compose.runtime.MutableState<SupportTicket?>, private val replyText: androidx.compose.runtime.MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        selectedTicket.value = ticket
        replyText.value = it
    }
}
