package com.dorvefen.app.ui

/**
 * Equality and hashing compare id, xFraction and delayMs together.
 */
internal data class FloatingStatusHeart(
    val id: Long,
    val xFraction: Float,
    val delayMs: Int = 0
)
