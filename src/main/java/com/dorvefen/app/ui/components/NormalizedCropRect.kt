/*
 * Describes a crop region as fractions of the full area, defaulting to the whole 0..1 span on both
 * axes.
 */
package com.dorvefen.app.ui.components

data class NormalizedCropRect(
    val left: Float = 0f,
    val top: Float = 0f,
    val right: Float = 1f,
    val bottom: Float = 1f
) {
    /**
     * Floored at 0.05, so an inverted or collapsed edge pair still yields a small positive size.
     */
    val width: Float get() = (right - left).coerceAtLeast(0.05f)
    val height: Float get() = (bottom - top).coerceAtLeast(0.05f)
}
