/*
 * Holds one call's record as a Firestore-mappable data class: caller and receiver details,
 * participant lists, type, status, duration and two creation times.
 */
package com.dorvefen.app.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Every property has a default, which gives the no-argument constructor Firestore needs to
 * deserialize, and stored fields matching no property are ignored; a document lacking createdAtMs
 * or timestamp keeps the local time at deserialization.
 */
@IgnoreExtraProperties
data class CallSession(
    var callId: String = "",
    var chatId: String = "",
    var callerId: String = "",
    var callerName: String = "",
    var callerPhoto: String = "",
    var receiverId: String = "",
    var receiverName: String = "",
    var receiverPhoto: String = "",
    var participantIds: List<String> = emptyList(),
    var callType: String = "voice",
    var status: String = "calling",
    var durationSeconds: Int = 0,
    var ringAckedBy: List<String> = emptyList(),
    var joinedIds: List<String> = emptyList(),
    var excludedIds: List<String> = emptyList(),
    var createdAtMs: Long = System.currentTimeMillis(),      // epoch ms
    var timestamp: Timestamp = Timestamp.now()
)
