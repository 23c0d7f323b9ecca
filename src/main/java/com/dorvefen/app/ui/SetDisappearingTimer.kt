/*
 * Stores the chosen disappearing-message option for the chat, then shows a toast with it once the
 * repository call returns without throwing.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast

import com.dorvefen.app.data.DorvefenRepository

suspend fun setDisappearingTimer(
    repository: DorvefenRepository,
    chatId: String,
    opt: String,
    context: Context,
) {
    repository.setChatDisappearingTimer(chatId, opt)
    Toast.makeText(context, "Disappearing timer set to $opt", Toast.LENGTH_SHORT).show()
}
