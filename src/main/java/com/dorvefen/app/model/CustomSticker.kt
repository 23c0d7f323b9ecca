/*
 * Custom sticker record that is mapped to and from a Firestore document.
 */
package com.dorvefen.app.model

import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Unknown document fields are skipped when reading, and the defaults allow a no-argument
 * constructor.
 */
@IgnoreExtraProperties
data class CustomSticker(
    var id: String = "",
    var creatorId: String = "",
    var name: String = "Sticker",
    var emoji: String = "",
    var isVideo: Boolean = false,
    var previewBase64: String = "",
    var framesJson: String = "",
    var createdAtMs: Long = System.currentTimeMillis()
)
