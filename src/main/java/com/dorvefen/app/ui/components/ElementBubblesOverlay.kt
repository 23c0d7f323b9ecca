/*
 * Draws a full-screen transparent overlay of rising bubbles for the chosen effect mode, and lets
 * taps pop them. A per-frame loop moves each bubble in the shared simulation holder, removes
 * expired bursts and bumps a tick counter. Reading that counter inside the Canvas forces a redraw
 * each frame. The tap handler registered on the controller repeats the draw's radius, sway and
 * clamping math to hit-test bubbles, queues a burst and moves the popped bubble below the screen.
 * Both the tap handler and the frame and draw code touch the burst list, so every access to it is
 * wrapped in a lock on it.
 */
package com.dorvefen.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random

/**
 * Bebas overlay: TANPA scrim/gradient — transparan kecuali bubble fisik.
 * Bubble muncul dari bawah layar lalu bergerak ke atas sampai keluar bagian top
 * (loop), tidak mati mendadak; bisa juga di-tap (lewat tapController) untuk pop.
 */
@Composable
fun ElementBubblesOverlay(
    effectName: String,
    visible: Boolean = true,
    tapController: BubbleTapController? = null,
    modifier: Modifier = Modifier,
) {
    val mode = remember(effectName) { ElementBubbleMode.fromKey(effectName) }
    // When hidden or in NONE mode, nothing below is composed, so no frame loop runs and no tap
    // handler is registered.
    if (!visible || mode == ElementBubbleMode.NONE) return

    val densityValue = LocalDensity.current.density
    // Keyed on mode, so switching effect builds a fresh simulation and drops the old bubbles and
    // bursts.
    val sim = remember(mode) { BubbleSimulationHolder(mode) }
    val tickCounter = remember(mode) { mutableLongStateOf(0L) }
    // Holds the canvas width and height packed into one Long; see the packing in onSizeChanged.
    val canvasSizeState = remember { mutableLongStateOf(0L) }
    // Mirrors the last measured canvas size in pixels so the tap handler, which runs outside the
    // draw scope, can hit-test.
    var overlayW by remember { mutableFloatStateOf(0f) }
    var overlayH by remember { mutableFloatStateOf(0f) }

    // Re-registers the handler whenever the controller, simulation or density changes; the old
    // handler is cleared in onDispose first, so only one is active.
    DisposableEffect(tapController, sim, densityValue) {
        val controller = tapController
        controller?.setOnTapHandler { tap ->
            val cw = overlayW
            val chPx = overlayH
            // A tap before the first layout pass is ignored.
            if (cw <= 0f || chPx <= 0f) return@setOnTapHandler
            val cwDp = cw / densityValue
            // Uses the sway time of the last frame, so the hit position matches what is on screen.
            val popTime = sim.timeSec
            for (b in sim.bubbles) {
                // Radius scales with screen width but is clamped to 5.5–34 dp. For example,
                // sizeScale 0.03 on a 360 dp wide screen gives 10.8 dp.
                val rDp = (b.sizeScale * cwDp).coerceIn(5.5f, 34f)
                val r = rDp * densityValue
                val sway = sin(1.25f * popTime + b.phaseOffset) * b.swayAmplitudeDp * densityValue
                // Keeps the whole circle inside the width. The lower bound on the upper limit
                // stops coerceIn from getting an empty range (which throws) when the canvas is
                // narrower than 2r.
                val cx = (b.xFraction * cw + sway).coerceIn(r, (cw - r).coerceAtLeast(r))
                val cy = b.yFraction * chPx
                // The touch tolerance is the larger of 1.45 r and 22 dp. For example, r = 20 px at
                // density 2 gives max(29, 44) = 44 px, so small bubbles are still easy to hit.
                val slop = (1.45f * r).coerceAtLeast(22f * densityValue)
                // Only the first matching bubble in list order is popped per tap, because of the
                // return below.
                if (hypot((tap.x - cx).toDouble(), (tap.y - cy).toDouble()) <= slop) {
                    synchronized(sim.bursts) {
                        sim.bursts.add(
                            BubbleBurstEffect(
                                System.nanoTime(),
                                cx,
                                cy,
                                r,
                                System.currentTimeMillis(),
                                b.id.toInt(),
                            ),
                        )
                    }
                    // Kembalikan cepat ke bawah agar bubble "hilang lalu muncul lagi", bukan direcycle di atas.
                    b.xFraction = Random.nextFloat() * 0.88f + 0.06f
                    // x lands in 0.06–0.94 of the width, and y lands 8–22% of the height below the
                    // bottom edge, so the bubble rises back into view.
                    b.yFraction = Random.nextFloat() * 0.14f + 1.08f
                    return@setOnTapHandler
                }
            }
        }
        onDispose {
            controller?.setOnTapHandler(null)
        }
    }

    // Runs every frame for as long as this composable stays in composition; cancellation of the
    // effect ends the loop.
    LaunchedEffect(mode, visible) {
        var lastFrameNanos = 0L
        while (true) {
            withFrameNanos { now ->
                if (lastFrameNanos == 0L) lastFrameNanos = now
                // Frame time is capped at 50 ms, so after a stall or background pause bubbles do
                // not jump far.
                val dt = ((now - lastFrameNanos) / 1_000_000_000f).coerceIn(0f, 0.05f)
                lastFrameNanos = now
                val wallMs = System.currentTimeMillis()
                sim.nowMs = wallMs
                // Taking the wall clock modulo 1,000,000 ms keeps the float seconds small enough
                // for precise sway. The cost is that sway phase jumps once every 1000 s.
                sim.timeSec = (wallMs % 1_000_000L) / 1000f

                for (i in 0 until sim.bubbles.size) {
                    val b = sim.bubbles[i]
                    // yFraction is a fraction of the height, and decreasing it moves the bubble
                    // up. For example, speedPerSec 0.2 at dt 0.016 moves 0.0032 of the height.
                    var ny = b.yFraction - b.speedPerSec * dt
                    // Once fully above the top, a bubble wraps to just below the bottom instead of
                    // disappearing.
                    if (ny < -0.14f) {
                        ny = 1.12f
                    }
                    b.yFraction = ny
                }

                synchronized(sim.bursts) {
                    if (sim.bursts.isNotEmpty()) {
                        // Bursts live for 680 ms, slightly longer than the 640 ms animation, so
                        // their last frames draw at t = 1.
                        sim.bursts.removeAll { burst -> wallMs - burst.startMs > 680L }
                    }
                }

                // Changing this state invalidates the Canvas, whose draw block reads it.
                tickCounter.longValue = tickCounter.longValue + 1L
            }
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("element_bubbles_overlay"),
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged {
                    overlayW = it.width.toFloat()
                    overlayH = it.height.toFloat()
                    // Width goes in the high 32 bits and height in the low 32 bits, so any size
                    // change produces a new value.
                    canvasSizeState.longValue = (it.width.toLong() shl 32) or (it.height.toLong() and 0xffffffffL)
                },
        ) {
            // Baca state agar draw block dijalankan ulang tiap tick dan saat ukuran berubah.
            @Suppress("UNUSED_EXPRESSION") tickCounter.longValue
            @Suppress("UNUSED_EXPRESSION") canvasSizeState.longValue
            val cw = size.width
            val ch = size.height
            // Nothing is drawn before the canvas has a real size.
            if (cw <= 0f || ch <= 0f) return@Canvas

            val wDp = cw / density
            val timeSec = sim.timeSec
            val nowMs = sim.nowMs

            sim.bubbles.forEach { b ->
                val rDp = (b.sizeScale * wDp).coerceIn(5.5f, 34f)
                val r = rDp * density
                val sway = sin(1.25f * timeSec + b.phaseOffset) * b.swayAmplitudeDp * density
                val cx = (b.xFraction * cw + sway).coerceIn(r, (cw - r).coerceAtLeast(r))
                val cy = b.yFraction * ch
                val center = Offset(cx, cy)
                val alpha = b.alphaWeight

                // A soft halo extends 28% beyond the bubble edge.
                val glowBrush = Brush.radialGradient(
                    colors = listOf(mode.coreHighlight.copy(alpha = alpha * 0.16f), Color.Transparent),
                    center = center,
                    radius = r * 1.28f,
                )
                drawCircle(brush = glowBrush, radius = r * 1.28f, center = center)

                // The gradient centre is shifted up and left to suggest light from the top-left.
                // HYDROGEN uses stronger alphas than the other modes.
                val fillBrush = Brush.radialGradient(
                    colors = listOf(
                        mode.coreHighlight.copy(alpha = (if (mode == ElementBubbleMode.HYDROGEN) 0.78f else 0.64f) * alpha),
                        mode.primaryColor.copy(alpha = (if (mode == ElementBubbleMode.HYDROGEN) 0.48f else 0.34f) * alpha),
                        mode.rimColor.copy(alpha = (if (mode == ElementBubbleMode.HYDROGEN) 0.28f else 0.26f) * alpha),
                    ),
                    center = Offset(cx - r * 0.30f, cy - r * 0.32f),
                    radius = r * 1.35f,
                )
                drawCircle(brush = fillBrush, radius = r, center = center)

                val rim = Brush.linearGradient(
                    colors = listOf(
                        Color.White.copy(alpha = 0.78f * alpha),
                        mode.rimColor.copy(alpha = 0.38f * alpha),
                        Color.White.copy(alpha = 0.48f * alpha),
                    ),
                    start = Offset(cx - r, cy - r),
                    end = Offset(cx + r, cy + r),
                )
                // The stroke is inset 0.8 px so it stays inside the fill. Its width is 6.5% of r
                // clamped to 0.9–2 px; for example, r = 20 px gives 1.3 px.
                drawCircle(
                    brush = rim,
                    radius = (r - 0.8f).coerceAtLeast(1f),
                    center = center,
                    style = Stroke(width = (0.065f * r).coerceIn(0.9f, 2.0f)),
                )

                val spec = Offset(cx - r * 0.36f, cy - r * 0.36f)
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(Color.White.copy(alpha = 0.85f * alpha), Color.White.copy(alpha = 0f)),
                        center = spec,
                        radius = r * 0.40f,
                    ),
                    radius = r * 0.40f,
                    center = spec,
                )
                // The small lower-right reflection is skipped on bubbles of 7 px radius or less.
                if (r > 7f) {
                    drawCircle(
                        color = mode.coreHighlight.copy(alpha = 0.25f * alpha),
                        radius = r * 0.15f,
                        center = Offset(cx + r * 0.38f, cy + r * 0.40f),
                    )
                }
            }

            // A copy is taken under the lock so drawing does not hold it. The shared emptyList
            // avoids allocating a copy when there are no bursts.
            val burstSnapshot = synchronized(sim.bursts) {
                if (sim.bursts.isEmpty()) {
                    emptyList()
                } else {
                    sim.bursts.toList()
                }
            }

            burstSnapshot.forEach { fx ->
                val t = ((nowMs - fx.startMs) / 640f).coerceIn(0f, 1f)
                val o = 1f - t
                val c = Offset(fx.centerX, fx.centerY)
                drawCircle(
                    color = mode.rimColor.copy(alpha = 0.65f * o),
                    radius = fx.radiusPx * (1f + t * 2.1f),
                    center = c,
                    style = Stroke(width = (5f * o).coerceAtLeast(1.2f)),
                )
                when (mode) {
                    ElementBubbleMode.FIRE -> {
                        drawCircle(
                            brush = Brush.radialGradient(
                                colors = listOf(
                                    Color(0xFFFFF59D).copy(alpha = o * 0.85f),
                                    mode.rimColor.copy(alpha = o * 0.55f),
                                    Color.Transparent,
                                ),
                                center = c,
                                radius = fx.radiusPx * (1.2f + t * 1.9f),
                            ),
                            radius = fx.radiusPx * (1.2f + 1.9f * t),
                            center = c,
                        )
                        val sparks = 14
                        repeat(sparks) { k ->
                            val a = k * (TWO_PI / sparks) + (fx.seed % 10) * 0.1f
                            val dist = fx.radiusPx * (0.45f + 2.5f * t)
                            val px = c.x + cos(a) * dist
                            // Sparks drift up by 22 px over the animation as they spread.
                            val py = c.y + sin(a) * dist - 22f * t
                            val cc = if (k % 2 == 0) mode.accentColor else mode.rimColor
                            drawCircle(
                                color = cc.copy(alpha = o),
                                radius = (7f * o).coerceAtLeast(2f),
                                center = Offset(px, py),
                            )
                        }
                    }

                    ElementBubbleMode.WATER -> {
                        drawCircle(
                            color = mode.accentColor.copy(alpha = o * 0.55f),
                            radius = fx.radiusPx * (0.6f + t * 1.6f),
                            center = c,
                            style = Stroke(width = 3f * o),
                        )
                        val drops = 10
                        repeat(drops) { k ->
                            val a = k * (TWO_PI / drops) + 0.2f
                            val dist = fx.radiusPx * (0.4f + t * 2.1f)
                            // A quadratic term makes drops fall faster over time, up to 38 px at
                            // the end.
                            val gravityY = t * t * 38f
                            val px = c.x + cos(a) * dist
                            val py = c.y + sin(a) * dist + gravityY
                            val cc = if (k % 2 == 0) mode.coreHighlight else mode.rimColor
                            drawCircle(
                                color = cc.copy(alpha = o * 0.9f),
                                radius = (6.5f * o).coerceAtLeast(1.8f),
                                center = Offset(px, py),
                            )
                        }
                    }

                    else -> {
                        val particles = 12
                        repeat(particles) { k ->
                            val a = k * (TWO_PI / particles) + 1.1f * t
                            val dist = fx.radiusPx * (0.35f + 2.2f * t)
                            val px = c.x + cos(a) * dist
                            val py = c.y + sin(a) * dist
                            val cc = when (k % 3) {
                                0 -> mode.coreHighlight
                                1 -> mode.primaryColor
                                else -> mode.accentColor
                            }
                            drawCircle(
                                color = cc.copy(alpha = o * 0.9f),
                                radius = (5.5f * o).coerceAtLeast(1.6f),
                                center = Offset(px, py),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * This is 2π as a Float, used to space the burst particles evenly.
 */
internal const val TWO_PI = 6.2831855f
