/*
 * Models one channel post as a Firestore document with text or media and per-key reaction counts.
 */
package com.dorvefen.app.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Stored fields with no matching property are ignored when mapping.
 */
@IgnoreExtraProperties
data class ChannelPost(
    var id: String = "",
    var channelId: String = "",
    var senderId: String = "",
    var senderName: String = "",
    var text: String = "",
    var mediaUrl: String = "",
    var mediaType: String = "text",
    var reactions: Map<String, Long> = emptyMap(),
    var timestamp: Timestamp = Timestamp.now()
)
