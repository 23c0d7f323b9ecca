/*
 * Story highlight record; every field has a default, so Firestore can build it and fields missing
 * from a document fall back.
 */
package com.dorvefen.app.model

import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class InstaStoryHighlight(
    val id: String = "",
    val title: String = "",
    val coverEmoji: String = "✨",
    val coverUrl: String = "",
    val storyCount: Int = 3
)
