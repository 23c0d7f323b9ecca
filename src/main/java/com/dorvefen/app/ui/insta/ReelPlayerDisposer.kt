/*
 * Nulls the shared player state when Compose disposes the enclosing effect, leaving later readers
 * no player.
 */
package com.dorvefen.app.ui.insta

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class ReelPlayerDisposer(
        private val mediaPlayerRef: MutableState<MediaPlayer?>) : DisposableEffectResult {
    override fun dispose() {
        mediaPlayerRef.value = null
    }
}
