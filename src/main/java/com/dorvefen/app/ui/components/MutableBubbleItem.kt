/*
 * Holds one bubble's position as mutable x/y fractions, with fixed speed, size, alpha, phase and
 * sway values.
 */
package com.dorvefen.app.ui.components

internal class MutableBubbleItem(
    val id: Long,
    var xFraction: Float,
    var yFraction: Float,
    val speedPerSec: Float,
    val sizeScale: Float,
    val alphaWeight: Float,
    val phaseOffset: Float,
    val swayAmplitudeDp: Float
)
