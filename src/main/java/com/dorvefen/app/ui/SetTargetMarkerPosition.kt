/*
 * Moves the target marker, which the map redraws when its state changes.
 */
package com.dorvefen.app.ui

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.MarkerState

fun setTargetMarkerPosition(targetState: MarkerState, targetPos: LatLng) { targetState.position = targetPos }
