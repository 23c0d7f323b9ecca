/*
 * Holds one feed post as read from and written to Firestore; every property has a default, so
 * Kotlin generates the no-argument constructor the Firestore mapper needs, and fields absent from
 * a document keep these defaults.
 */
package com.dorvefen.app.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName

/**
 * Unknown document fields are skipped, and the two PropertyName getters keep the "is" prefix that
 * the mapper would otherwise strip from boolean names.
 */
@IgnoreExtraProperties
data class InstaPost(
    val id: String = "",
    val userId: String = "",
    val userName: String = "",
    val userUsername: String = "",
    val userPhotoUrl: String = "",
    @get:PropertyName("isVerified") val isVerified: Boolean = false,
    val postType: String = "post",
    val aspectRatio: Float = 1.0f,
    val audioName: String = "",
    val title: String = "",
    val caption: String = "",
    val imageUrl: String = "",
    val videoUrl: String = "",
    val location: String = "",
    val likes: List<String> = emptyList(),
    val viewedBy: List<String> = emptyList(),
    val viewsCount: Long = 0L,
    val savedBy: List<String> = emptyList(),
    val sharesCount: Long = 0L,
    val commentsCount: Int = 0,
    val tags: List<String> = emptyList(),
    @get:PropertyName("isFeatured") val isFeatured: Boolean = false,
    val timestamp: Timestamp = Timestamp.now()
)
