package com.dorvefen.app.ui

/** Floating emoji reaction shown during a call. */
data class FloatingCallReaction(
    val id: String,
    val emoji: String,
    val senderName: String = "",
    val driftSeed: Float = 0f
)
