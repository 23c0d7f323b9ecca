/*
 * Restores chats from the repository's cloud backup and reports success or the error text in a
 * toast.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository

suspend fun performChatRestore(
    repository: DorvefenRepository,
    context: Context,
    isRestoring: MutableState<Boolean>
) {
    try {
        repository.restoreChatBackup()
        Toast.makeText(context, "Chats restored from cloud!", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Restore failed: " + e.message, Toast.LENGTH_SHORT).show()
    } finally {
        // Runs on success and on failure, so the restoring flag never stays true after this call
        // ends.
        isRestoring.value = false
    }
}
