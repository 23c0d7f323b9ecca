/*
 * Plays base64-encoded audio clips one at a time through a single MediaPlayer kept in a field.
 * play() first tears down any earlier player, decodes the clip to a file through MediaHelper, then
 * prepares and starts a new player. stop() is the one release path, used by play, by the
 * completion listener and by error handling. The speed, seek, pause and resume calls and the
 * getters act on whichever player is current, and do nothing or return zero when there is none.
 */
package com.dorvefen.app.util

import android.content.Context
import android.media.MediaPlayer
import android.util.Log

class VoicePlayer(private val context: Context) {
    private var mediaPlayer: MediaPlayer? = null

    var onCompletion: (() -> Unit)? = null

    /** Speed multiplier — persisted across play calls */
    var currentSpeed: Float = 1.0f
        private set

    fun play(
        base64Audio: String,
        speed: Float = currentSpeed,
        onComplete: () -> Unit
    ) {
        // Releases any clip still loaded, so two players never sound at once.
        stop()
        // If decoding fails it returns without calling onComplete and leaves no player set.
        val audioFile = MediaHelper.base64ToAudioFile(context, base64Audio) ?: return
        try {
            // Kept in the field before setup, so the catch path's stop() releases it.
            MediaPlayer().also { mediaPlayer = it }.apply {
                setDataSource(audioFile.absolutePath)
                prepare()
                setOnCompletionListener {
                    // Stop (and release) and notify so UI state resets
                    this@VoicePlayer.stop()
                    onComplete()
                }
                // Speed is applied only after prepare(); at 1.0 the default params are left alone.
                if (speed != 1.0f) {
                    playbackParams = playbackParams.setSpeed(speed)
                }
                start()
            }
            // Saved only once playback has started, so a failed play keeps the earlier speed.
            currentSpeed = speed
        } catch (e: Exception) {
            Log.e("VoicePlayer", "Error playing audio", e)
            stop()
        }
    }

    /** Change speed live while playing */
    fun setSpeed(speed: Float) {
        // Stored even with no player, so the next play() using the default speed picks it up.
        currentSpeed = speed
        try {
            mediaPlayer?.let {
                it.playbackParams = it.playbackParams.setSpeed(speed)
            }
        } catch (e: Exception) { Log.w("VoicePlayer", "Could not set speed: ${e.message}") }
    }

    /** Seek to a position in milliseconds */
    fun seekTo(positionMs: Int) {
        try { mediaPlayer?.seekTo(positionMs) } catch (_: Exception) {}
    }

    fun pause() {
        try {
            if (mediaPlayer?.isPlaying == true) mediaPlayer?.pause()
        } catch (_: Exception) {}
    }

    fun resume() {
        try {
            mediaPlayer?.start()
        } catch (_: Exception) {}
    }

    fun stop() {
        mediaPlayer?.apply {
            try { if (isPlaying) stop() } catch (_: Throwable) {}
            try { release() } catch (_: Throwable) {}
        }
        mediaPlayer = null
    }

    val isPlaying: Boolean get() = mediaPlayer?.isPlaying == true
    val currentPosition: Int get() = try { mediaPlayer?.currentPosition ?: 0 } catch (_: Exception) { 0 }
    val duration: Int get() = try { mediaPlayer?.duration ?: 0 } catch (_: Exception) { 0 }
    /**
     * Share of the clip played, e.g. 1500 ms into a 3000 ms clip gives 0.5; an unknown or zero
     * duration gives 0.
     */
    val progress: Float get() = try {
        val dur = duration
        if (dur <= 0) 0f else currentPosition.toFloat() / dur
    } catch (_: Exception) { 0f }
}
