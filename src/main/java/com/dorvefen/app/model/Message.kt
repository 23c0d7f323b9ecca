package com.dorvefen.app.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName

/**
 * A single chat message.
 *
 * Delivery / read receipts:
 *   - [deliveredTo] / [readBy]  store the recipients' UIDs.
 *   - [deliveredTimestamps] / [readTimestamps] store when each recipient
 *     was delivered / read.
 *   - [deliveredAt] / [readAt] hold a single delivery / read timestamp.
 *   - [status] is the sender-visible state.
 */
@IgnoreExtraProperties
data class Message(
    var id: String = "",
    var chatId: String = "",
    var senderId: String = "",
    var senderName: String = "",
    var senderPhoto: String = "",
    var senderUsername: String = "",
    var text: String = "",
    var mediaUrl: String = "",
    var mediaType: String = "text",
    var documentName: String = "",
    var documentSize: String = "",
    var documentType: String = "",
    var durationSeconds: Int = 0,
    var reactions: Map<String, String> = emptyMap(),
    var replyToId: String = "",
    var replyToText: String = "",
    var replyToSender: String = "",
    @get:PropertyName("isPinned")
    @set:PropertyName("isPinned")
    var isPinned: Boolean = false,
    @get:PropertyName("isDeleted")
    @set:PropertyName("isDeleted")
    var isDeleted: Boolean = false,
    var timestamp: Timestamp = Timestamp.now(),
    var deliveredAt: Timestamp? = null,
    var readAt: Timestamp? = null,
    var deliveredTo: List<String> = emptyList(),
    var deliveredTimestamps: Map<String, Long> = emptyMap(),
    var readBy: List<String> = emptyList(),
    var readTimestamps: Map<String, Long> = emptyMap(),
    // Sticker fields
    var stickerId: String = "",
    var stickerIsVideo: Boolean = false,
    // JSON-encoded sticker frames
    var stickerFramesJson: String = "",
    // JSON-encoded pookie card
    var pookieCardJson: String = "",
    // expiry timestamp in epoch millis
    var expiresAtMs: Long = 0L,
    // whether the message has been edited
    @get:PropertyName("isEdited")
    @set:PropertyName("isEdited")
    var isEdited: Boolean = false,
    // UIDs that have starred this message
    var starredBy: List<String> = emptyList(),
    // poll fields
    var pollQuestion: String = "",
    var pollOptions: List<String> = emptyList(),
    var pollVotes: Map<String, String> = emptyMap(),
    @get:PropertyName("pollAllowMultiple")
    @set:PropertyName("pollAllowMultiple")
    var pollAllowMultiple: Boolean = false,
    // UIDs this message has been deleted for
    var deletedFor: List<String> = emptyList(),
    // location fields
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var locationAddress: String = "",
    /**
     * Sender-visible delivery status. Defaults to "sent".
     */
    var status: String = "sent"
)
