package com.dorvefen.app.ui

/**
 * File-private; equality and hashing compare id, xFraction and delayMs together.
 */
private data class FloatingStatusHeart(
    val id: Long,
    val xFraction: Float,
    val delayMs: Int = 0
)
