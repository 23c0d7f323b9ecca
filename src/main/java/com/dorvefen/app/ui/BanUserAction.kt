/*
 * Bans a report's target user and marks the report reviewed inside a coroutine on the caller's
 * scope, showing a toast for success or for the first thrown exception.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.UserReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun BanUserAction(
    scope: CoroutineScope,
    repository: DorvefenRepository,
    report: UserReport,
    context: Context
) {
    // Ban + mark reviewed
    scope.launch {
        try {
            repository.setUserBanned(report.targetUid, true)
            // Reached only after the ban succeeds; if this throws, the ban stays in place.
            repository.adminUpdateReportStatus(report.id, "reviewed")
            Toast.makeText(context, "User banned & report marked reviewed", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
