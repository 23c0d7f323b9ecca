// Plain stand-in for the Maps SDK (play-services-maps) marker icons: the descriptor only keeps its bitmap.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

/** A marker icon; the stand-in GoogleMap draws [bitmap] as it is. */
class BitmapDescriptor internal constructor(internal val bitmap: Bitmap)

object BitmapDescriptorFactory {
    fun fromBitmap(image: Bitmap): BitmapDescriptor = BitmapDescriptor(image)
}
