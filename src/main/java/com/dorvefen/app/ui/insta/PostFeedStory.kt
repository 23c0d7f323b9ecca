/*
 * Sends a story assembled from Compose state holders to the repository as a status and shows a
 * toast with the outcome. The sheet is dismissed only when the post returns without throwing. The
 * posting flag is reset at the end whether posting succeeded or failed.
 */
package com.dorvefen.app.ui.insta

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository

/** Posts the story as a status, reports the result and clears the posting flag. */
internal suspend fun postFeedStory(
    repository: DorvefenRepository,
    context: Context,
    onDismiss: () -> Unit,
    storyTextDelegate: MutableState<String>,
    selectedColorDelegate: MutableState<String>,
    storyPhotoUrlDelegate: MutableState<String>,
    isPostingDelegate: MutableState<Boolean>
) {
    try {
        // The same trimmed text fills both text and caption; a non-blank photo value makes the
        // type "image", while a blank one gives "text".
        repository.postStatus(
            text = storyTextDelegate.value.trim(),
            caption = storyTextDelegate.value.trim(),
            bgColor = selectedColorDelegate.value,
            mediaUrl = storyPhotoUrlDelegate.value,
            mediaType = if (storyPhotoUrlDelegate.value.isNotBlank()) "image" else "text"
        )
        Toast.makeText(context, "Story added for 24h! ✨", Toast.LENGTH_SHORT).show()
        onDismiss()
    } catch (e: Exception) {
        Toast.makeText(context, e.message ?: "Unable to share story", Toast.LENGTH_SHORT).show()
    }
    // Sits after the try/catch, so the flag clears on success and after a caught exception alike.
    isPostingDelegate.value = false
}
