/*
 * Holds one particle's values: angle, speed, radius, colour and gravity.
 */
package com.dorvefen.app.ui.components

import androidx.compose.ui.graphics.Color

internal data class GiftBoomParticle(
    val angle: Float,
    val speed: Float,
    val radius: Float,
    val color: Color,
    val gravity: Float,
)
