/*
 * Looks up the address of a tapped map point and publishes it, with the tapped coordinates, as the
 * selected pin.
 */
package com.dorvefen.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.LatLng
import com.dorvefen.app.util.LocationHelper
import com.dorvefen.app.util.ResolvedLocation

suspend fun resolveTappedPin(context: Context, tappedLatLng: LatLng, selectedPinLocation: MutableState<ResolvedLocation?>) {
    val addr = LocationHelper.resolveAddress(context, tappedLatLng.latitude, tappedLatLng.longitude)
    // The state changes only after the address lookup returns, and it keeps the tapped
    // coordinates.
    selectedPinLocation.value = ResolvedLocation(tappedLatLng.latitude, tappedLatLng.longitude, addr)
}
