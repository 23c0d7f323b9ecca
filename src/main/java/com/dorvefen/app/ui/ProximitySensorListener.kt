/*
 * Turns proximity readings into a shared near-ear flag; accuracy changes are ignored.
 */
package com.dorvefen.app.ui

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener

import androidx.compose.runtime.MutableState

class ProximitySensorListener(
    private val proximitySensor: Sensor,
    private val isNearEar: MutableState<Boolean>
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent?) {
        event ?: return
        if (event.values.isEmpty()) return
        val distance = event.values[0]
        val maxRange = proximitySensor.maximumRange
        // Near needs both conditions: with maximum range 5, a reading of 0 is near and 5 is not;
        // with range 1, a reading of 3 is far.
        isNearEar.value = distance < maxRange && distance < 5f
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
