/*
 * Moves the map camera with animation to a given point at a fixed close zoom level.
 */
package com.dorvefen.app.ui

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState

suspend fun animateCameraToPosition(cameraPositionState: CameraPositionState, pos: LatLng) {
    try {
        val update = CameraUpdateFactory.newLatLngZoom(pos, 15.5f)
        // The animation lasts 500 milliseconds, and this call suspends until it ends.
        cameraPositionState.animate(update, 500)
    } catch (e: Exception) {}
}
