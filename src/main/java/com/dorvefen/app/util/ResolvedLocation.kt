package com.dorvefen.app.util

/**
 * Результат разрешения геолокации.
 */
data class ResolvedLocation(
    val latitude: Double,
    val longitude: Double,
    val address: String,
    val accuracyMeters: Float = 0f,
    val timestampMs: Long = System.currentTimeMillis()
)
