package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository

/**
 * Generates usernames for users that lack one and reports how many were created.
 */
internal class AutoGenerateUsernames(
    private val repository: DorvefenRepository,
    private val context: Context,
) {
    suspend operator fun invoke() {
        try {
            // The count comes from the repository. A count of zero still shows the success toast,
            // and failures show the exception message.
            val count = repository.autoGenerateMissingUsernames()
            Toast.makeText(context, "Auto-generated usernames for $count users!", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
