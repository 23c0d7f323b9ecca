/*
 * On dispose, stops call audio, then removes the Firestore listener. A null listener only skips
 * the removal.
 */
package com.dorvefen.app

import androidx.compose.runtime.DisposableEffectResult

import com.google.firebase.firestore.ListenerRegistration
import com.dorvefen.app.util.SoundHelper

class CallAudioEffect(private val listener: ListenerRegistration?) : DisposableEffectResult {
    override fun dispose() {
        SoundHelper.stopCallAudio()
        listener?.remove()
    }
}
