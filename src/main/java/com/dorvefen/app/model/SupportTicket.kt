package com.dorvefen.app.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Customer Support Ticket Model.
 */
@IgnoreExtraProperties
data class SupportTicket(
    var id: String = "",
    var userId: String = "",
    var userName: String = "",
    var userPhone: String = "",
    var queryText: String = "",
    var mediaType: String = "text",
    var mediaUrl: String = "",
    var status: String = "open",
    var adminReply: String = "",
    var timestamp: Timestamp = Timestamp.now()
)
