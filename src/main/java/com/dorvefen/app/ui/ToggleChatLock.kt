/*
 * Inverts a chat's locked flag through the repository, then shows a toast for the new state.
 * Because it suspends, it must run inside a coroutine.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository

internal suspend fun ToggleChatLock(
    repository: DorvefenRepository,
    chatIdToAct: String,
    isLockedActive: Boolean,
    context: Context,
) {
    repository.setChatLocked(chatIdToAct, !isLockedActive)
    Toast.makeText(context, if (!isLockedActive) "Chat locked 🔒" else "Chat unlocked", Toast.LENGTH_SHORT).show()
}
