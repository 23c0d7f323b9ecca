/*
 * Restores device audio when a Compose effect is disposed. It stops call audio through
 * SoundHelper, releases audio focus (by request when one was built, otherwise by listener) and
 * clears the communication device on API 31+. It then restores the speakerphone flag and audio
 * mode captured before the call.
 */
package com.dorvefen.app.ui

import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

import androidx.compose.runtime.DisposableEffectResult

import com.dorvefen.app.util.SoundHelper

class AudioFocusDisposer(
    private val audioFocusRequest: AudioFocusRequest?,
    private val audioManager: AudioManager,
    private val focusListener: AudioManager.OnAudioFocusChangeListener,
    private val originalSpeaker: Boolean,
    private val originalMode: Int
) : DisposableEffectResult {
    override fun dispose() {
        // An exception at any step skips the steps after it, and the exception is swallowed.
        try {
            SoundHelper.stopCallAudio()
            if (audioFocusRequest != null) audioManager.abandonAudioFocusRequest(audioFocusRequest)
            else @Suppress("DEPRECATION") audioManager.abandonAudioFocus(focusListener)
            if (Build.VERSION.SDK_INT >= 31) audioManager.clearCommunicationDevice()
            @Suppress("DEPRECATION") audioManager.isSpeakerphoneOn = originalSpeaker
            audioManager.mode = originalMode
        } catch (_: Exception) {}
    }
}
