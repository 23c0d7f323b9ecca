/*
 * Saves a chat's disappearing-timer option through the repository, then shows a short toast naming
 * that option.
 */
package com.dorvefen.app.ui.components

import android.content.Context
import android.widget.Toast

import com.dorvefen.app.data.DorvefenRepository

internal suspend fun applyContactDisappearingTimer(
    repository: DorvefenRepository,
    chatId: String,
    opt: String,
    context: Context,
) {
    repository.setChatDisappearingTimer(chatId, opt)
    // Runs only after the repository call returns, so a failed save shows no toast.
    Toast.makeText(context, "Disappearing timer: $opt", Toast.LENGTH_SHORT).show()
}
