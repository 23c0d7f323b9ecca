/*
 * Holds one user report that is mapped to and from Firestore, with a default for every property so
 * a no-argument constructor exists.
 */
package com.dorvefen.app.model

import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Stored fields that have no matching property are skipped when mapping.
 */
@IgnoreExtraProperties
data class UserReport(
    var id: String = "",
    var reporterUid: String = "",
    var reporterName: String = "",
    var targetUid: String = "",
    var targetName: String = "",
    var targetUsername: String = "",
    var chatId: String = "",
    var reason: String = "",
    var details: String = "",
    var status: String = "open",
    var createdAtMs: Long = System.currentTimeMillis()
)
