/*
 * Runs the repository's chat backup, stores the returned info, and toasts the outcome, clearing
 * the backing-up flag in every case.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.CloudBackupInfo

suspend fun performCloudBackup(
    repository: DorvefenRepository,
    context: Context,
    latestBackup: MutableState<CloudBackupInfo?>,
    isBackingUp: MutableState<Boolean>
) {
    try {
        val info = repository.performChatBackup()
        // Set only when the backup returns, so a failure keeps the previous backup info.
        latestBackup.value = info
        Toast.makeText(context, "Cloud backup completed successfully!", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Backup failed: " + e.message, Toast.LENGTH_SHORT).show()
    } finally {
        // Runs after both branches, so the flag always returns to false.
        isBackingUp.value = false
    }
}
