/*
 * Applies a disappearing-timer option to the given chat id through the repository and confirms it
 * with a toast.
 */
package com.dorvefen.app.ui.components

import android.content.Context
import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository

suspend fun setSheetDisappearingTimer(
    repository: DorvefenRepository,
    resolvedGroupId: String,
    opt: String,
    context: Context
) {
    // An exception here reaches the caller and skips the toast.
    repository.setChatDisappearingTimer(resolvedGroupId, opt)
    Toast.makeText(context, "Disappearing timer set to $opt", Toast.LENGTH_SHORT).show()
}
