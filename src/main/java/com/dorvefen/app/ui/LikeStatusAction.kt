/*
 * Likes a status story by id through the repository and shows a short toast once the call returns;
 * a thrown error skips the toast.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.StatusStory

internal class LikeStatusAction(
    private val repository: DorvefenRepository,
    private val story: StatusStory,
    private val context: Context
) {
    suspend operator fun invoke() {
        repository.likeStatus(story.id)
        Toast.makeText(context, "Liked ❤️", Toast.LENGTH_SHORT).show()
    }
}
