/*
 * Returns a switch callback that, for each Boolean it receives, launches a coroutine in the given
 * scope to write this profile's banned flag through the repository and then toasts the result.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Toggle user ban status
 */
fun BannedToggle(scope: CoroutineScope, repository: DorvefenRepository, profile: UserProfile, context: Context): (Boolean) -> Unit {
    return { newVal ->
        scope.launch {
            try {
                repository.setUserBanned(profile.id, newVal)
                Toast.makeText(context, "${profile.displayName} banned: $newVal", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // A thrown Exception replaces the success toast with its message, which may print
                // as null.
                Toast.makeText(context, "Update failed: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
