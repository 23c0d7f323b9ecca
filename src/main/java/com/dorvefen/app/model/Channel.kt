/*
 * Models a channel as a Firestore document.
 */
package com.dorvefen.app.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName

/**
 * Defaults on every property give the no-argument constructor Firestore needs, and the
 * PropertyName pair keeps the stored field named isVerified, not verified.
 */
@IgnoreExtraProperties
data class Channel(
    var id: String = "",
    var name: String = "",
    var description: String = "",
    var iconUrl: String = "",
    var ownerId: String = "",
    var ownerName: String = "",
    var followersCount: Long = 0,
    var followerIds: List<String> = emptyList(),
    @get:PropertyName("isVerified") @set:PropertyName("isVerified") var isVerified: Boolean = true,
    var createdAt: Timestamp = Timestamp.now()
)
