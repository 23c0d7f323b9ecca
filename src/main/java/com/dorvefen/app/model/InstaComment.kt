/*
 * Holds one comment on a post as a Firestore-mappable record; every field has a default, so
 * Firestore can construct it without arguments.
 */
package com.dorvefen.app.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Stored fields missing from this class are ignored when mapping a document into it.
 */
@IgnoreExtraProperties
data class InstaComment(
    val id: String = "",
    val postId: String = "",
    val userId: String = "",
    val userName: String = "",
    val userUsername: String = "",
    val userPhotoUrl: String = "",
    val text: String = "",
    val timestamp: Timestamp = Timestamp.now()
)
