// Plain stand-in for the Maps SDK (play-services-maps) model types: plain data holders, no rendering.
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)

class CameraPosition(val target: LatLng, val zoom: Float) {
    companion object {
        fun fromLatLngZoom(target: LatLng, zoom: Float): CameraPosition = CameraPosition(target, zoom)
    }
}

/** What a marker's onClick receives. */
class Marker(val position: LatLng, val title: String?, val snippet: String?)
