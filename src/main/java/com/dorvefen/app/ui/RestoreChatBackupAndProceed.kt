/*
 * Restores chats from backup, then closes the restore UI, shows a toast and continues the sign-in
 * flow.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository

suspend fun restoreChatBackupAndProceed(
    repository: DorvefenRepository,
    context: Context,
    onAuthSuccess: () -> Unit,
    isRestoringBackup: MutableState<Boolean>,
    showBackupRestoreDialog: MutableState<Boolean>
) {
    // This runs first, so the flags clear only after the restore returns; an exception here skips
    // every later step.
    repository.restoreChatBackup()
    isRestoringBackup.value = false
    showBackupRestoreDialog.value = false
    Toast.makeText(context, "Chats restored successfully!", Toast.LENGTH_SHORT).show()
    onAuthSuccess()
}
