package com.dorvefen.app.ui

import androidx.compose.runtime.DisposableEffectResult

import com.google.firebase.firestore.ListenerRegistration

/**
 * Disposing the effect removes this Firestore listener registration.
 */
class ListenerDisposer2(private val listener: ListenerRegistration) : DisposableEffectResult {
    override fun dispose() { listener.remove() }
}
