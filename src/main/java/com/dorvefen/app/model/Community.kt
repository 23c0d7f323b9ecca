/*
 * Holds one community's record as Firestore maps it to and from a document, linking chats, groups
 * and users only by id strings.
 */
package com.dorvefen.app.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Every property has a default, so Kotlin generates the no-argument constructor Firestore's mapper
 * needs.
 */
@IgnoreExtraProperties
data class Community(
    var id            : String    = "",
    var name          : String    = "",
    var description   : String    = "",
    var iconUrl       : String    = "",
    var announcementChatId: String = "",
    var linkedGroupIds: List<String> = emptyList(),
    var adminIds      : List<String> = emptyList(),
    var memberIds     : List<String> = emptyList(),
    var inviteCode    : String    = "",
    var creatorId     : String    = "",
    var creatorName   : String    = "",
    var createdAtMs   : Long      = System.currentTimeMillis(),
    var createdAt     : Timestamp = Timestamp.now()
)
