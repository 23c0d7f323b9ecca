// Plain stand-in for maps-compose (com.google.maps.android.compose) GoogleMap and Marker: a flat box
// with markers placed by a flat projection around the camera target; no tiles, no network.
package com.google.maps.android.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import kotlin.math.pow

/** The camera of the enclosing GoogleMap, for the markers inside it. */
private class MapFrame(val camera: CameraPositionState, val density: Float) {
    // Flat projection: 256 dp per 360 degrees at zoom 0, doubled per zoom level, centred on the target.
    private val pxPerDegree get() = 256f * 2f.pow(camera.position.zoom) / 360f * density

    fun toScreen(p: LatLng, size: IntSize): Offset {
        val t = camera.position.target
        return Offset(
            size.width / 2f + ((p.longitude - t.longitude) * pxPerDegree).toFloat(),
            size.height / 2f - ((p.latitude - t.latitude) * pxPerDegree).toFloat()
        )
    }

    fun fromScreen(o: Offset, size: IntSize): LatLng {
        val t = camera.position.target
        return LatLng(
            (t.latitude - (o.y - size.height / 2f) / pxPerDegree).coerceIn(-90.0, 90.0),
            t.longitude + (o.x - size.width / 2f) / pxPerDegree
        )
    }
}

private val LocalMapFrame = staticCompositionLocalOf<MapFrame?> { null }

@Composable
fun GoogleMap(
    modifier: Modifier = Modifier,
    cameraPositionState: CameraPositionState = rememberCameraPositionState(),
    onMapClick: ((LatLng) -> Unit)? = null,
    onMapLoaded: () -> Unit = {},
    content: @Composable () -> Unit = {}
) {
    val density = LocalDensity.current.density
    val frame = remember(cameraPositionState, density) { MapFrame(cameraPositionState, density) }
    val onClick by rememberUpdatedState(onMapClick)
    // Only taps are handled; drag and pinch gestures do nothing, so the camera moves only through
    // CameraPositionState. The Maps SDK pans and zooms on those gestures.
    Box(
        modifier
            .background(Color(0xFFE8E4D8))
            .pointerInput(frame) { detectTapGestures { onClick?.invoke(frame.fromScreen(it, size)) } }
    ) {
        CompositionLocalProvider(LocalMapFrame provides frame) { content() }
    }
    // onMapLoaded runs once, right after the first composition, because there is nothing to load.
    // The Maps SDK calls it only after the map has rendered.
    LaunchedEffect(Unit) { onMapLoaded() }
}

/**
 * A dot (or the icon's bitmap) with its title below; [anchor] is taken on the whole of it. A tap calls
 * [onClick] and nothing else (no info window, no camera move).
 */
@Composable
fun Marker(
    state: MarkerState = rememberMarkerState(),
    title: String? = null,
    snippet: String? = null,
    icon: BitmapDescriptor? = null,
    anchor: Offset = Offset(0.5f, 1.0f),
    zIndex: Float = 0f,
    onClick: (com.google.android.gms.maps.model.Marker) -> Boolean = { false }
) {
    val frame = LocalMapFrame.current ?: return
    Column(
        Modifier
            .zIndex(zIndex)
            .layout { measurable, constraints ->
                val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
                // The map's box passes its own size as the maximum.
                val mapSize = IntSize(
                    if (constraints.hasBoundedWidth) constraints.maxWidth else 0,
                    if (constraints.hasBoundedHeight) constraints.maxHeight else 0
                )
                val at = frame.toScreen(state.position, mapSize)
                layout(placeable.width, placeable.height) {
                    placeable.place(
                        (at.x - anchor.x * placeable.width).toInt(),
                        (at.y - anchor.y * placeable.height).toInt()
                    )
                }
            }
            .clickable { onClick(com.google.android.gms.maps.model.Marker(state.position, title, snippet)) },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (icon != null) {
            Image(icon.bitmap.asImageBitmap(), contentDescription = title)
        } else {
            Box(Modifier.size(14.dp).background(Color(0xFFE53935), CircleShape))
        }
        if (!title.isNullOrEmpty()) Text(title, fontSize = 11.sp, color = Color.Black)
    }
}
