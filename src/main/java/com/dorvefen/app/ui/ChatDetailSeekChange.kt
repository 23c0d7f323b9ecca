/*
 * Seek handler that maps a 0–1 fraction onto the player's duration.
 */
package com.dorvefen.app.ui

import com.dorvefen.app.util.VoicePlayer

internal class ChatDetailSeekChange(
    private val player: VoicePlayer,
) : (Float) -> Unit {
    override fun invoke(fraction: Float) {
        // Duration 8000 with fraction 0.5 gives seekTo(4000); a zero duration skips seeking.
        val dur = player.duration; if (dur > 0) player.seekTo((dur * fraction).toInt())
    }
}
