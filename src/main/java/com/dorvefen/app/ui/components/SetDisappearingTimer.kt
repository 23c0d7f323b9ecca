/*
 * Saves a chat's disappearing-timer option through the repository, then confirms it with a short
 * toast.
 */
package com.dorvefen.app.ui.components

import android.content.Context
import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository

suspend fun setDisappearingTimer(
    repository: DorvefenRepository,
    resolvedGroupId: String,
    opt: String,
    context: Context
) {
    repository.setChatDisappearingTimer(resolvedGroupId, opt)
    // The toast shows only if the suspend call returns without throwing.
    Toast.makeText(context, "Disappearing timer set to $opt", Toast.LENGTH_SHORT).show()
}
