/*
 * Unregisters the proximity listener from the sensor manager when its Compose effect is disposed,
 * so no further readings arrive.
 */
package com.dorvefen.app.ui

import android.hardware.SensorManager

import androidx.compose.runtime.DisposableEffectResult

class SensorListenerDisposer(private val sensorManager: SensorManager, private val listener: ProximitySensorListener) : DisposableEffectResult {
    override fun dispose() { sensorManager.unregisterListener(listener) }
}
