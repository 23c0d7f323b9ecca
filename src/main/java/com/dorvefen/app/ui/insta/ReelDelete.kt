/*
 * Removes the reel's feed post by id and only then shows the toast, so a thrown deletion error
 * skips the confirmation.
 */
package com.dorvefen.app.ui.insta

import android.content.Context
import android.widget.Toast

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.InstaPost

/** Deletes a reel and confirms with a toast. */
internal suspend fun deleteReel(repository: DorvefenRepository, reel: InstaPost, context: Context) {
    repository.deleteFeedPost(reel.id)
    Toast.makeText(context, "Reel deleted", Toast.LENGTH_SHORT).show()
}
