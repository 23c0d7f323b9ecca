/*
 * Posts a copy of a status story as a new status by passing its text, caption, background colour,
 * image, media type and video uri to the repository, then confirms with a toast.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.StatusStory

internal class ReshareStatusAction(
    private val repository: DorvefenRepository,
    private val story: StatusStory,
    private val context: Context
) {
    suspend operator fun invoke() {
        repository.postStatus(story.text, story.caption, story.backgroundColor, story.imageUrl, story.mediaType, story.videoUri)
        Toast.makeText(context, "Added to your status!", Toast.LENGTH_SHORT).show()
    }
}
