/*
 * Returns a switch callback that, for each Boolean it receives, launches a coroutine in the given
 * scope to set this profile's Feed-blocked flag through the repository's admin call and then
 * toasts the result.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Toggle Feed block status
 */
fun FeedBlockToggle(scope: CoroutineScope, repository: DorvefenRepository, profile: UserProfile, context: Context): (Boolean) -> Unit {
    // The profile is captured when the callback is built, so every later call targets that same
    // profile's id.
    return { newVal ->
        scope.launch {
            try {
                repository.adminSetUserFeedBlocked(profile.id, newVal)
                Toast.makeText(context, "${profile.displayName} Feed blocked: $newVal", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(context, "Update failed: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
