/*
 * Sets a report's status to dismissed in a coroutine on the caller's scope and shows a toast with
 * either the result or the exception message.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.UserReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun DismissReportAction(
    scope: CoroutineScope,
    repository: DorvefenRepository,
    report: UserReport,
    context: Context
) {
    scope.launch {
        try {
            repository.adminUpdateReportStatus(report.id, "dismissed")
            Toast.makeText(context, "Report dismissed", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // When e.message is null, the string template renders it as "Error: null".
            Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
