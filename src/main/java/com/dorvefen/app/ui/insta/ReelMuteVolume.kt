package com.dorvefen.app.ui.insta

import android.media.MediaPlayer

import androidx.compose.runtime.MutableState

/** Applies the mute state to the reel's media player. */
internal suspend fun applyReelMuteVolume(
    isMuted: MutableState<Boolean>,
    mediaPlayerRef: MutableState<MediaPlayer?>
) {
    val volume = if (isMuted.value) 0f else 1f
    // A null player is a no-op, and any exception from setVolume is ignored.
    try {
        mediaPlayerRef.value?.setVolume(volume, volume)
    } catch (e: Exception) {
    }
}
