/*
 * Moves a draggable element by adding each drag delta to shared offset states and clamping the
 * result to 0..maxX and 0..maxY.
 */
package com.dorvefen.app

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.trackDragOffset(
    maxX: Float, maxY: Float, offsetX: MutableFloatState, offsetY: MutableFloatState
) {
    detectDragGestures { change, dragAmount ->
        change.consume()

        // E.g. offset 90, drag +20 and maxX 100 give 100.
        offsetX.floatValue = (offsetX.floatValue + dragAmount.x).coerceIn(0f, maxX)

        offsetY.floatValue = (offsetY.floatValue + dragAmount.y).coerceIn(0f, maxY)
    }
}
