/*
 * Exposes a story's bitmap as Compose state that starts as null and is filled once a cached or
 * newly decoded image is ready.
 */
package com.dorvefen.app.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import com.dorvefen.app.model.StatusStory
import com.dorvefen.app.util.MediaHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun statusStoryBitmapState(
    story: StatusStory,
    isBase64: Boolean
): State<Bitmap?> {
    // The producer restarts whenever the story id, image string or base64 flag changes.
    return produceState<Bitmap?>(initialValue = null, key1 = story.id, key2 = story.imageUrl, key3 = isBase64) {
        // Use the cached bitmap if present, otherwise decode off the main thread
        value = if (isBase64) {
            // A cache hit is used directly, with no switch off the current thread.
            MediaHelper.getCachedBitmap(story.imageUrl, 1280)
                ?: withContext(Dispatchers.Default) {
                    decodeStoryBitmap(story)
                }
        } else {
            // Stories that are not base64 get no bitmap from this state.
            null
        }
    }
}
