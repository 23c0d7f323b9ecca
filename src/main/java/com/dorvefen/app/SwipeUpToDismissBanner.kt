/*
 * Lets the user flick an in-app message banner upward to close it: drags move a shared vertical
 * offset, and on release the banner is dismissed by clearing the popup state or reset to rest.
 */
package com.dorvefen.app

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

import com.dorvefen.app.model.NotificationItem

internal class SwipeUpToDismissBanner(
    private val dragOffsetY: MutableFloatState,
    private val activeInAppMessagePopup: MutableState<NotificationItem?>,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // The offset is clamped to -160..18 pixels, so the banner can travel far up but only
        // slightly down; from -150, a further -20 drag stops at -160, past the -42 dismiss
        // threshold.
        scope.detectDragGestures(
            onDragEnd = {
                // Dragged up far enough: dismiss the popup, otherwise snap back
                if (dragOffsetY.floatValue < -42f) {
                    activeInAppMessagePopup.value = null
                } else {
                    dragOffsetY.floatValue = 0f
                }
            },
            onDragCancel = {
                dragOffsetY.floatValue = 0f
            },
            onDrag = { change, dragAmount ->
                change.consume()
                dragOffsetY.floatValue = (dragOffsetY.floatValue + dragAmount.y)
                    .coerceIn(-160f, 18f)
            },
        )
    }
}
