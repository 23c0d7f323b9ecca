package com.dorvefen.app.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * UnbanRequest — a user's appeal to be unbanned.
 */
@IgnoreExtraProperties
data class UnbanRequest(
    var id                : String  = "",
    var userId            : String  = "",   // who submitted it
    var username          : String  = "",
    var displayName       : String  = "",
    var phoneNumber       : String  = "",   // user's phone number
    var email             : String  = "",   // user's email address
    var reason            : String  = "",   // the appeal message
    var status            : String  = "pending",
    var adminNote         : String  = "",   // admin's response note
    var attemptCount      : Int     = 1,       // How many requests sent
    var createdAtMs       : Long    = System.currentTimeMillis(),
    var updatedAtMs       : Long    = System.currentTimeMillis(),
    var timestamp         : Timestamp = Timestamp.now()
)
