/*
 * Sums the vertical distance of one drag and acts only when the drag ends: an upward total opens
 * the viewers sheet, and a long enough downward total closes the viewer.
 */
package com.dorvefen.app.ui

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.dorvefen.app.model.StatusStory

suspend fun PointerInputScope.detectStatusDrags(
    showViewersSheet: MutableState<Boolean>,
    viewerQueues: MutableState<List<List<StatusStory>>>,
    activeQueueIndex: MutableIntState,
    activeStoryIndex: MutableIntState
) {
    // Reset on start, end and cancel so each gesture is judged on its own total; for example,
    // moves of -40 then -30 sum to -70, which passes the -65 threshold.
    var dragAccumY = 0f
    detectVerticalDragGestures(
        onDragStart = { dragAccumY = 0f },
        onDragEnd = {
            // Swipe up opens the viewers sheet, a longer swipe down closes the viewer
            if (dragAccumY < -65f) {
                showViewersSheet.value = true
            } else if (dragAccumY > 170f && !showViewersSheet.value) {
                // A downward total of 200 closes the viewer only while the viewers sheet is
                // hidden.
                closeViewer(viewerQueues, activeQueueIndex, activeStoryIndex)
            }
            dragAccumY = 0f
        },
        onDragCancel = { dragAccumY = 0f },
        onVerticalDrag = { _, dragAmount ->
            dragAccumY += dragAmount
        }
    )
}
