/*
 * Records one user's cloud backup summary in Firestore: chat and message counts, byte size and
 * time.
 */
package com.dorvefen.app.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class CloudBackupInfo(
    var userId: String = "",
    var totalChats: Int = 0,
    var totalMessages: Int = 0,
    var backupSizeBytes: Long = 0,
    var timestamp: Timestamp = Timestamp.now()
)
