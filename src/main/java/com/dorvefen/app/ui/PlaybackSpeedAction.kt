/*
 * Steps the voice playback speed through 1.0, 1.5 and 2.0, then back to 1.0. The player gets each
 * new value.
 */
package com.dorvefen.app.ui

import com.dorvefen.app.util.VoicePlayer

internal class PlaybackSpeedAction(
    private val player: VoicePlayer,
    private val playbackSpeedState: androidx.compose.runtime.MutableFloatState
) : () -> Unit {
    override fun invoke() {
        playbackSpeedState.floatValue = when (playbackSpeedState.floatValue) {
            1.0f -> 1.5f
            1.5f -> 2.0f
            else -> 1.0f
        }
        // The speed is read back from the state, so the player and the state always hold the same
        // value.
        player.setSpeed(playbackSpeedState.floatValue)
    }
}
