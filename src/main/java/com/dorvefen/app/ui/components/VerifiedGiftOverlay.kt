/*
 * Shows a full-screen celebration overlay: a wobbling gift card that, once tapped, switches to a
 * verified-badge card with a particle burst behind it. A single `opened` flag drives everything.
 * Setting it starts a timestamp, a spring pop for the badge, and a per-frame clock loop. It also
 * swaps the card content through `AnimatedContent`. The burst is drawn on a Canvas from elapsed
 * time alone, so each particle's position is a closed-form function of time rather than stored
 * state. The `onClaim` callback is invoked only from the opened card.
 */
package com.dorvefen.app.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Renders the overlay for `userName`, where a blank name is greeted as "there", and calls
 * `onClaim` from the opened view. The composable has no way to close itself, so the caller must
 * remove it from composition.
 */
@Composable
fun VerifiedGiftCelebrationOverlay(
    userName: String,
    onClaim: () -> Unit
) {
    // Only ever flips from false to true in this code. It is the key for both effects and the
    // target state of `AnimatedContent`, so every phase of the animation follows from this one
    // change.
    var opened by remember { mutableStateOf(false) }
    // Zero means the burst has not started yet. The Canvas guard relies on this, because a real
    // wall-clock start is always far above zero.
    var boomStartMs by remember { mutableLongStateOf(0L) }
    // Only the frame loop writes this after its initial value. Reading it inside the Box makes the
    // burst region recompose on every frame while the loop runs.
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }

    // Kept in `remember`, so the random angles, speeds and sizes are drawn once per composition
    // and stay fixed across recompositions and across the burst.
    val particles = remember {
        val palette = listOf(
            Color(0xFFFFD600),
            Color(0xFFFF4D8D),
            Color(0xFF9D4EDD),
            Color(0xFF38BDF8),
            Color(0xFF00E676),
            Color(0xFFFFFFFF),
            Color(0xFFFF6D00)
        )
        // With 7 palette colours the indices cycle through them. For example, particle 7 reuses
        // colour 0 and particle 37 uses colour 2 (37 % 7).
        val count = 38
        // Particles spread evenly around a circle with a small random jitter in direction.
        List(count) { i ->
            val frac = i / count.toFloat()
            // The direction is the even share of a full turn plus jitter in ±0.10 rad. Speed falls
            // in 240–680 px/s, dot radius in 5–13 px, and downward acceleration in 190–360 px/s².
            // For example, i = 19 gives frac 0.5, an angle near π, so that particle flies left.
            GiftBoomParticle(
                angle = (frac * (2f * PI.toFloat())) + (Random.nextFloat() - 0.5f) * 0.20f,
                speed = 240f + Random.nextFloat() * 440f,
                radius = 5f + Random.nextFloat() * 8f,
                color = palette[i % palette.size],
                gravity = 190f + Random.nextFloat() * 170f
            )
        }
    }

    // This transition keeps running for as long as the overlay is composed. Its values are read
    // only by the closed gift box, though, so they have no visible effect after opening.
    val infinite = rememberInfiniteTransition(label = "giftPulse")
    // Scales from 0.94 to 1.07 over 720 ms and back again, a full pulse every 1440 ms.
    val bounceScale by infinite.animateFloat(
        initialValue = 0.94f,
        targetValue = 1.07f,
        animationSpec = infiniteRepeatable(
            animation = tween(720, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "giftScale"
    )
    // The swing takes 540 ms per direction, a 1080 ms cycle. Against the 1440 ms pulse, the two
    // motions only line up again every 4320 ms, so the wobble does not look mechanical.
    val tiltDeg by infinite.animateFloat(
        initialValue = -4.5f,
        targetValue = 4.5f,
        animationSpec = infiniteRepeatable(
            animation = tween(540, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "giftTilt"
    )

    // Starts small so the badge can pop in. Its value is read directly in the opened card's scale
    // modifier.
    val badgePopScale = remember { Animatable(0.2f) }

    // Does nothing on the first composition, when `opened` is false, and runs its body once the
    // flag turns true.
    LaunchedEffect(opened) {
        if (opened) {
            // Setting the start time here also changes a key of the frame-loop effect, so that
            // effect restarts with a valid start time.
            boomStartMs = System.currentTimeMillis()
            // Resets to 0.2 before animating, so the pop always begins from the small size even if
            // this effect runs again.
            badgePopScale.snapTo(0.2f)
            // A damping ratio below 1 makes the spring overshoot past full size and settle back,
            // which gives the badge its bounce.
            badgePopScale.animateTo(
                targetValue = 1f,
                animationSpec = spring(dampingRatio = 0.45f, stiffness = 240f)
            )
        }
    }

    // Drives the burst animation by updating the current time every frame for 1.8 seconds.
    LaunchedEffect(opened, boomStartMs) {
        // Also covers the first run, when the effect starts with `opened` still false.
        if (!opened) return@LaunchedEffect
        // The loop stops once the wall clock passes this point. After that `nowMs` stays at its
        // last value and no more recompositions are forced.
        val endMs = boomStartMs + 1800L
        while (System.currentTimeMillis() < endMs) {
            // `withFrameNanos` suspends until the next frame. Writing `nowMs` there changes the
            // time once per frame, and that recomposes the Canvas.
            withFrameNanos { nowMs = System.currentTimeMillis() }
        }
    }

    // A dim scrim covers the whole screen behind the card.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC090614))
            // Consumes taps so they don't reach the content behind the overlay.
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) {}
            .testTag("verified_gift_overlay"),
        contentAlignment = Alignment.Center
    ) {
        // The extra check on `boomStartMs` skips drawing in the frame between the tap and the
        // effect that records the start time.
        if (opened && boomStartMs > 0L) {
            // `nowMs` can still hold a time from before `boomStartMs` until the loop's first
            // frame, which would make the difference negative. The clamp treats that case as t =
            // 0. For example, nowMs 1000 and start 1050 give 0 s, not −0.05 s.
            val elapsedSec = ((nowMs - boomStartMs).coerceAtLeast(0L)) / 1000f
            // After 1.6 s the Canvas is no longer composed at all. Since fade has already reached
            // 0 at 1.55 s, nothing visible is cut off.
            if (elapsedSec < 1.6f) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val cx = size.width / 2f
                    // The burst origin sits 40 px above the screen centre.
                    val cy = (size.height / 2f) - 40f
                    // Fade falls linearly from 1 to 0 over 1.55 s and is clamped. For example, at
                    // 0.775 s it is 0.5, and from 1.55 s on it stays at 0.
                    val fade = (1f - (elapsedSec / 1.55f)).coerceIn(0f, 1f)

                    // A glow whose radius grows 520 px per second from a 60 px start, so it is 580
                    // px wide at 1 s. Its gradient radius matches the circle radius, so the
                    // colours reach transparent exactly at the edge.
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                Color(0xFFFFF59D).copy(alpha = 0.72f * fade),
                                Color(0xFFFF4D8D).copy(alpha = 0.35f * fade),
                                Color.Transparent
                            ),
                            center = Offset(cx, cy),
                            radius = (elapsedSec * 520f) + 60f
                        ),
                        radius = (elapsedSec * 520f) + 60f,
                        center = Offset(cx, cy)
                    )
                    // The ring expands at 460 px per second from 36 px. Its stroke thins with
                    // fade, but the width never drops below 1 px.
                    drawCircle(
                        color = Color(0xFFFFD600).copy(alpha = 0.8f * fade),
                        radius = 36f + (elapsedSec * 460f),
                        center = Offset(cx, cy),
                        style = Stroke(width = (10f * fade).coerceAtLeast(1f))
                    )

                    // Each particle follows a ballistic path: straight-line motion along its angle
                    // plus ½·g·t². Screen y grows downward, so gravity bends the paths toward the
                    // bottom. For example, angle 0, speed 400 and gravity 200 at t = 1 s land 400
                    // px right of and 100 px below the origin.
                    particles.forEach { p ->
                        val px = cx + cos(p.angle) * (p.speed * elapsedSec)
                        val py =
                            cy + sin(p.angle) * (p.speed * elapsedSec) +
                                0.5f * p.gravity * elapsedSec * elapsedSec
                        // Dots fade and shrink together, down to 40% of their radius as fade
                        // reaches 0.
                        drawCircle(
                            color = p.color.copy(alpha = fade),
                            radius = p.radius * (0.4f + 0.6f * fade),
                            center = Offset(px, py)
                        )
                    }
                }
            }
        }

        // The card is capped at 400 dp wide with 24 dp side margins, and is bordered with the same
        // rounded shape as its surface.
        Surface(
            shape = RoundedCornerShape(28.dp),
            color = Color(0xFF17112B),
            tonalElevation = 12.dp,
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .widthIn(max = 400.dp)
                .border(
                    1.5.dp,
                    Brush.linearGradient(
                        listOf(
                            Color(0xFFC77DFF),
                            Color(0xFFFF4D8D),
                            Color(0xFFFFD600)
                        )
                    ),
                    RoundedCornerShape(28.dp)
                )
        ) {
            // Cross-fades between the closed and opened layouts when `opened` changes. The new
            // layout also scales up from 85%.
            AnimatedContent(
                targetState = opened,
                transitionSpec = {
                    (fadeIn(tween(240)) + scaleIn(initialScale = 0.85f)) togetherWith
                        fadeOut(tween(180))
                },
                label = "giftContent"
            ) { isOpened ->
                if (!isOpened) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(26.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text(
                            text = "OFFICIAL ADMIN REWARD",
                            color = Color(0xFFFFD600),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.ExtraBold,
                            letterSpacing = 1.4.sp
                        )
                        // Both the wobbling box and the button below set `opened`. Either tap
                        // starts the same sequence.
                        Box(
                            modifier = Modifier
                                .size(118.dp)
                                .scale(bounceScale)
                                .rotate(tiltDeg)
                                .clip(CircleShape)
                                .background(
                                    Brush.radialGradient(
                                        listOf(
                                            Color(0xFFFF4D8D).copy(alpha = 0.42f),
                                            Color(0xFF9D4EDD).copy(alpha = 0.24f),
                                            Color.Transparent
                                        )
                                    )
                                )
                                .clickable { opened = true }
                                .testTag("open_verified_gift_button"),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(text = "🎁", fontSize = 68.sp)
                        }

                        Text(
                            text = "You Received a Special Gift!",
                            color = Color.White,
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.ExtraBold,
                            textAlign = TextAlign.Center
                        )
                        // A name made only of whitespace counts as blank and falls back to
                        // "there".
                        Text(
                            text = "Hey ${if (userName.isBlank()) "there" else userName}, " +
                                "Pookie Chat Admin has sent a special surprise to your account. " +
                                "Tap the gift box to open it!",
                            color = Color(0xFFD6CEEE),
                            fontSize = 13.5.sp,
                            lineHeight = 20.sp,
                            textAlign = TextAlign.Center
                        )

                        Spacer(modifier = Modifier.height(4.dp))

                        // The same action as tapping the gift box, offered as a larger target.
                        Button(
                            onClick = { opened = true },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(50.dp),
                            shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF9D4EDD)
                            )
                        ) {
                            Text(
                                text = "Tap Gift Box to Open",
                                color = Color(0xFF07141F),
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                } else {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(26.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text(
                            text = "\uD83D\uDCA5 BOOM! CONGRATULATIONS",
                            color = Color(0xFFFFD600),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.ExtraBold,
                            letterSpacing = 1.4.sp
                        )

                        // Reading `badgePopScale.value` here recomposes this box on every step of
                        // the spring started by the first effect.
                        Box(
                            modifier = Modifier
                                .size(106.dp)
                                .scale(badgePopScale.value)
                                .clip(CircleShape)
                                .background(
                                    Brush.linearGradient(
                                        listOf(
                                            Color(0xFF38BDF8),
                                            Color(0xFF6366F1),
                                            Color(0xFFC77DFF)
                                        )
                                    )
                                )
                                .border(3.dp, Color.White.copy(alpha = 0.7f), CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.Verified,
                                contentDescription = "Verified Badge from Admin",
                                tint = Color.White,
                                modifier = Modifier.size(58.dp)
                            )
                        }

                        Text(
                            text = "Verified Badge from Admin",
                            color = Color.White,
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.ExtraBold,
                            textAlign = TextAlign.Center
                        )
                        Text(
                            text = "Your Pookie Chat account is now officially " +
                                "Verified! Your blue-violet check badge is visible " +
                                "to all friends across Chats, Calls, Status Updates & Insta.",
                            color = Color(0xFFD6CEEE),
                            fontSize = 13.5.sp,
                            lineHeight = 20.sp,
                            textAlign = TextAlign.Center
                        )

                        Spacer(modifier = Modifier.height(4.dp))

                        // The only call to `onClaim`. Tapping it does not reset `opened` or hide
                        // the overlay here, so what happens next is up to the callback.
                        Button(
                            onClick = onClaim,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(50.dp)
                                .testTag("claim_verified_badge_button"),
                            shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF00C853)
                            )
                        ) {
                            Text(
                                text = "Claim & Use Badge Everywhere",
                                color = Color.White,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }
    }
}
