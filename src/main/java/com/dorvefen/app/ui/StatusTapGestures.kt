/*
 * Routes pointer taps on a status story. A double tap on someone else's story shows hearts and
 * sends a like. A press goes to statusPressHandler with the pause and reply states. A single tap
 * in the upper area moves to the previous or next story. These handlers write into the caller's
 * shared states for queue index, story index, progress and hearts.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.StatusStory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.detectStatusTaps(
    isMyStory: Boolean,
    scope: CoroutineScope,
    context: Context,
    floatingHearts: MutableState<List<FloatingStatusHeart>>,
    repository: DorvefenRepository,
    story: StatusStory,
    isPaused: MutableState<Boolean>,
    replyText: MutableState<String>,
    safeQueueIdx: Int,
    safeIdx: Int,
    viewerQueues: MutableState<List<List<StatusStory>>>,
    progress: MutableFloatState,
    activeQueueIndex: MutableIntState,
    activeStoryIndex: MutableIntState
) {
    // Because onDoubleTap is set, Compose reports onTap only after the double-tap timeout has
    // passed, so a double tap never also moves to another story.
    detectTapGestures(
        onDoubleTap = { offset ->
            onStatusDoubleTap(isMyStory, scope, context, floatingHearts, repository, story, offset)
        },
        onPress = statusPressHandler(isPaused, replyText),
        onTap = { offset ->
            onStatusTap(
                safeQueueIdx = safeQueueIdx,
                safeIdx = safeIdx,
                viewerQueues = viewerQueues,
                progress = progress,
                activeQueueIndex = activeQueueIndex,
                activeStoryIndex = activeStoryIndex,
                offset = offset
            )
        }
    )
}

private fun onStatusDoubleTap(
    isMyStory: Boolean,
    scope: CoroutineScope,
    context: Context,
    floatingHearts: MutableState<List<FloatingStatusHeart>>,
    repository: DorvefenRepository,
    story: StatusStory,
    offset: Offset
) {
    // Own stories can't be liked
    if (!isMyStory) {
        // Hearts appear immediately, and the like request runs in a coroutine so the gesture
        // handler is not blocked. likeStory shows its toast once the request succeeds.
        triggerHeartBurst(floatingHearts)
        scope.launch { com.dorvefen.app.ui.insta.likeStory(repository, story, context) }
    }
}

private fun PointerInputScope.onStatusTap(
    safeQueueIdx: Int,
    safeIdx: Int,
    viewerQueues: MutableState<List<List<StatusStory>>>,
    progress: MutableFloatState,
    activeQueueIndex: MutableIntState,
    activeStoryIndex: MutableIntState,
    offset: Offset
) {
    // size is the pointer input area in pixels, so the zones below scale with the layout.
    val screenWidth = size.width.toFloat()
    val screenHeight = size.height.toFloat()

    // Only the upper part of the screen navigates: left side goes back, the rest goes forward
    if (offset.y < (screenHeight * 0.68f)) {
        // On a 1000 by 2000 area, a tap at (300, 1000) is above 1360 and left of 350, so it goes
        // back. A tap at (600, 1000) goes forward, and a tap at y 1500 does nothing.
        if (offset.x < (screenWidth * 0.35f)) {
            goToPreviousStory(safeQueueIdx, safeIdx, viewerQueues, progress, activeQueueIndex, activeStoryIndex)
        } else {
            goToNextStory(safeQueueIdx, safeIdx, viewerQueues, activeQueueIndex, activeStoryIndex)
        }
    }
}
