/*
 * Waits out a heart's delay, runs its animation to 1 over 1200 ms, then removes it from the shared
 * list.
 */
package com.dorvefen.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

internal suspend fun animateAndRemoveHeart(heart: FloatingStatusHeart, anim: Animatable<Float, AnimationVector1D>, floatingHearts: MutableState<List<FloatingStatusHeart>>) {
    if (heart.delayMs > 0) kotlinx.coroutines.delay(heart.delayMs.toLong())
    anim.animateTo(1f, androidx.compose.animation.core.tween(1200, easing = androidx.compose.animation.core.LinearEasing))
    // Removes every entry that shares this heart's id, and only after the animation has finished.
    floatingHearts.value = floatingHearts.value.filterNot { it.id == heart.id }
}
