/*
 * Describes one notification as a Firestore-mapped record; defaults on every property give the
 * mapper a no-argument constructor.
 */
package com.dorvefen.app.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName

/**
 * Extra stored fields are ignored on read, and the PropertyName pair keeps isRead stored under
 * that name rather than one derived from its getter.
 */
@IgnoreExtraProperties
data class NotificationItem(
    var id: String = "",
    var recipientUid: String = "",
    var toToken: String = "",
    var senderId: String = "",
    var senderName: String = "",
    var senderPhoto: String = "",
    var chatId: String = "",
    var messageId: String = "",
    var callId: String = "",
    var title: String = "",
    var body: String = "",
    var type: String = "message",
    var callType: String = "voice",

    @get:PropertyName("isRead")
    @set:PropertyName("isRead")
    var isRead: Boolean = false,

    // ms seit epoch
    var createdAtMs: Long = System.currentTimeMillis(),
    var timestamp: Timestamp = Timestamp.now()
)
