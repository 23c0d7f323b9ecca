package com.dorvefen.app.model

/**
 * Represents a custom AI avatar/character in Dorvefen.
 */
data class DorvefenAvatar(
    val id: String,
    val name: String,
    val style: String,
    val emoji: String, // Visual representation
    val avatarUrl: String, // Profile image url
    val description: String,
    val themeColor: Long = 0xFF25D366
)
