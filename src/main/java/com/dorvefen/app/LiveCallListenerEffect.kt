/*
 * On dispose, removes the live-call Firestore listener it was given, ending that subscription.
 */
package com.dorvefen.app

import androidx.compose.runtime.DisposableEffectResult

import com.google.firebase.firestore.ListenerRegistration

class LiveCallListenerEffect(private val liveCallListener: ListenerRegistration) : DisposableEffectResult {
    override fun dispose() {
        liveCallListener.remove()
    }
}
