/*
 * Models one status post for Firestore mapping, with a default for every property so the class
 * gets a no-argument constructor and Firestore can fill fields by name.
 */
package com.dorvefen.app.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName

/**
 * Document keys with no matching property are ignored, not warned about. The isOfficial getter and
 * setter are pinned to the "isOfficial" key, because Firestore would otherwise map the getter to
 * "official". If the stored document has no timestamp, the value set at construction is kept.
 */
@IgnoreExtraProperties
data class StatusStory(
    var id: String = "",
    var userId: String = "",
    var userName: String = "",
    var userPhone: String = "",
    var userPhotoUrl: String = "",
    var text: String = "",
    var imageUrl: String = "",
    var mediaType: String = "image",
    var videoUri: String = "",
    var caption: String = "",
    var backgroundColor: String = "#075E54",
    var mentions: List<String> = emptyList(),
    var mentionedUserIds: List<String> = emptyList(),
    var viewers: List<String> = emptyList(),
    var viewerNames: Map<String, String> = emptyMap(),
    var reactions: Map<String, String> = emptyMap(),
    var likerNames: Map<String, String> = emptyMap(),
    var likesCount: Long = 0,
    @get:PropertyName("isOfficial") @set:PropertyName("isOfficial")
    var isOfficial: Boolean = false,
    var timestamp: Timestamp = Timestamp.now()
)
