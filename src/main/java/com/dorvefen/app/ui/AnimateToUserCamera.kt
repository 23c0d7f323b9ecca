/*
 * Moves the map camera to a user's coordinates at a fixed close zoom with a short animation,
 * ignoring any exception the animation throws.
 */
package com.dorvefen.app.ui

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import com.dorvefen.app.model.UserProfile

internal suspend fun animateToUserCamera(
    cameraPositionState: CameraPositionState,
    user: UserProfile
) {
    try {
        val newPos = CameraUpdateFactory.newLatLngZoom(
            LatLng(user.latitude, user.longitude),
            15.5f
        )
        // Suspends while the camera animates over 550 ms.
        cameraPositionState.animate(newPos, durationMs = 550)
    } catch (_: Exception) {
        // Errors from the camera animation are ignored.
    }
}
