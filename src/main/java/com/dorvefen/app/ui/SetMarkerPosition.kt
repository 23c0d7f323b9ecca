/*
 * Moves a Compose map marker to a new point.
 */
package com.dorvefen.app.ui

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.MarkerState

fun setMarkerPosition(markerState: MarkerState, pos: LatLng) { markerState.position = pos }
