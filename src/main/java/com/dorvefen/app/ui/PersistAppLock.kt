/*
 * Saves the app lock setting, then shows a toast that matches the new value, or the error text on
 * failure.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository

suspend fun persistAppLock(repository: DorvefenRepository, enabled: Boolean, context: Context) {
    try {
        repository.setAppLockEnabled(enabled)
        Toast.makeText(context, if (enabled) "Fingerprint App Lock enabled" else "App Lock disabled", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        // If the exception has no message, Kotlin string concatenation shows "null" here.
        Toast.makeText(context, "Could not update app lock: " + e.message, Toast.LENGTH_SHORT).show()
    }
}
