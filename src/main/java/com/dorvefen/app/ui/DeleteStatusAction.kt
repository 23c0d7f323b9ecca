/*
 * Deletes a status story, then repairs the story viewer's queue state so it still points at an
 * existing story. The deleted id is filtered from the active playlist, which replaces the active
 * queue or removes it when empty; with no queues left the viewer closes, otherwise both indices
 * are clamped. Queue and story positions are captured as plain values at construction.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.StatusStory

internal class DeleteStatusAction(
    private val repository: DorvefenRepository,
    private val deletedId: String,
    private val context: Context,
    private val activeStoryPlaylist: List<StatusStory>,
    private val safeQueueIdx: Int,
    private val safeIdx: Int,
    private val viewerQueues: MutableState<List<List<StatusStory>>>,
    private val activeQueueIndex: MutableIntState,
    private val activeStoryIndex: MutableIntState
) {
    suspend operator fun invoke() {
        repository.deleteStatus(deletedId)
        Toast.makeText(context, "Status deleted", Toast.LENGTH_SHORT).show()
        val remainingPlaylist = activeStoryPlaylist.filter { it.id != deletedId }
        // The active queue is replaced by what is left of it, or dropped when nothing is left
        val updatedQueues = viewerQueues.value.mapIndexedNotNull { qIdx, queue ->
            if (qIdx == safeQueueIdx) {
                if (remainingPlaylist.isNotEmpty()) remainingPlaylist else null
            } else {
                queue
            }
        }
        if (updatedQueues.isEmpty()) {
            closeViewer(viewerQueues, activeQueueIndex, activeStoryIndex)
        } else {
            viewerQueues.value = updatedQueues
            // E.g. queues sized [3, 1] with safeQueueIdx 1: the second queue empties and is
            // dropped, so the index clamps to 0.
            val nextQIdx = safeQueueIdx.coerceAtMost(updatedQueues.size - 1)
            activeQueueIndex.intValue = nextQIdx
            activeStoryIndex.intValue = safeIdx.coerceAtMost(updatedQueues[nextQIdx].size - 1)
        }
    }
}
