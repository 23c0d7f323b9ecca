/*
 * Saves the option as the chat's disappearing timer and, once that call returns, shows a toast
 * quoting the option text unchanged.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast

import com.dorvefen.app.data.DorvefenRepository

suspend fun setDisappearingTimerOption(
    repository: DorvefenRepository,
    chatId: String,
    opt: String,
    context: Context,
) {
    repository.setChatDisappearingTimer(chatId, opt)
    Toast.makeText(context, "Disappearing timer set to $opt", Toast.LENGTH_SHORT).show()
}
