/*
 * Builds the mutable state of a bubble animation: twelve bubbles seeded from the mode, an empty
 * burst list, and clock fields that callers advance while the animation runs.
 */
package com.dorvefen.app.ui.components

import kotlin.random.Random

internal class BubbleSimulationHolder(
    mode: ElementBubbleMode,
) {
    val bubbles: MutableList<MutableBubbleItem>
    val bursts: MutableList<BubbleBurstEffect>
    var timeSec: Float = 0f
    var nowMs: Long = System.currentTimeMillis()

    init {
        // The seed depends only on the mode, so each mode gets the same layout every time; for
        // example, ordinal 1 gives seed 990.
        val rng = Random(mode.ordinal * 917 + 73)
        val radii = listOf(0.014f, 0.018f, 0.022f, 0.026f, 0.032f, 0.038f, 0.044f, 0.029f, 0.056f, 0.068f, 0.019f, 0.05f)
        // Bubble i starts at height i/12*0.94+0.04, so i=6 gives 0.51; x stays between 0.06 and
        // 0.94.
        bubbles = radii.mapIndexedTo(mutableListOf()) { i, r ->
            MutableBubbleItem(
                id = (i + 1).toLong(),
                xFraction = rng.nextFloat() * 0.88f + 0.06f,
                yFraction = i.toFloat() / radii.size * 0.94f + 0.04f,
                speedPerSec = 0.030f + rng.nextFloat() * 0.04f + 0.03f / (r * 16f).coerceAtLeast(1f),
                sizeScale = r,
                alphaWeight = when {
                    // Larger bubbles get a lower alpha weight: r 0.068 gives 0.42 and r 0.05 gives
                    // 0.54.
                    r >= 0.06f -> 0.42f
                    r >= 0.038f -> 0.54f
                    else -> 0.68f
                },
                phaseOffset = rng.nextFloat() * TWO_PI,
                swayAmplitudeDp = 4f + rng.nextFloat() * 7f,
            )
        }
        bursts = mutableListOf()
    }
}
