/*
 * Removes the held Firestore listener registration when its Compose effect is disposed.
 */
package com.dorvefen.app.ui

import androidx.compose.runtime.DisposableEffectResult

import com.google.firebase.firestore.ListenerRegistration

class CallDocListenerDisposer(private val listener: ListenerRegistration) : DisposableEffectResult {
    override fun dispose() { listener.remove() }
}
