/*
 * Holds one bubble burst: its centre, pixel radius, start time and random seed.
 */
package com.dorvefen.app.ui.components

internal data class BubbleBurstEffect(
    val id: Long,
    val centerX: Float,
    val centerY: Float,
    val radiusPx: Float,
    val startMs: Long,
    val seed: Int,
)
