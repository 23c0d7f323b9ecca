/*
 * Disposal handle for a lifecycle-observing Compose effect. On dispose it marks the app as not in
 * the foreground for notifications, then detaches the given observer from the owner's lifecycle.
 */
package com.dorvefen.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.dorvefen.app.util.NotificationHelper

class AppForegroundEffect(private val lifecycleOwner: LifecycleOwner, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() {
        NotificationHelper.setAppInForeground(false)
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
