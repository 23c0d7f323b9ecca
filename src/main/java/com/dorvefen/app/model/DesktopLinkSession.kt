package com.dorvefen.app.model

import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Session for desktop web login linking.
 */
@IgnoreExtraProperties
data class DesktopLinkSession(
    var sessionId: String = "",
    var status: String = "pending",
    var userId: String = "",
    var userName: String = "",
    var userUsername: String = "",
    var userEmail: String = "",
    var userPhotoUrl: String = "",
    var desktopName: String = "Pookie Chat Web / Desktop",
    var browserInfo: String = "",
    var createdAtMs: Long = System.currentTimeMillis(),
    var linkedAtMs: Long = 0L,
    var lastActiveMs: Long = 0L
)
