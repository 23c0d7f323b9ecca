/*
 * Sends a heart reaction to the viewed story, then confirms it with a short toast.
 */
package com.dorvefen.app.ui.insta

import android.content.Context
import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.StatusStory

/** Story viewer quick-action like **/
suspend fun likeStory(
    repository: DorvefenRepository,
    current: StatusStory,
    context: Context,
) {
    // If this suspending call throws, the toast below is never shown.
    repository.reactToStatus(current.id, "❤️")
    Toast.makeText(context, "Liked story ❤️", Toast.LENGTH_SHORT).show()
}
