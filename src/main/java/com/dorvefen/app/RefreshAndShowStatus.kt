/*
 * Suspends until the repository's app-config refresh returns, then shows a short status toast.
 */
package com.dorvefen.app

import android.content.Context
import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository

internal suspend fun refreshAndShowStatus(repository: DorvefenRepository, context: Context) {
    repository.refreshAppConfig(true)
    Toast.makeText(context, "Checking status…", Toast.LENGTH_SHORT).show()
}
