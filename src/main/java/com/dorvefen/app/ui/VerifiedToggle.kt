/*
 * Returns a switch callback that, for each Boolean it receives, launches a coroutine in the given
 * scope to write this profile's verification flag through the repository and then toasts the
 * result.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Toggle user verification status
 */
fun VerifiedToggle(scope: CoroutineScope, repository: DorvefenRepository, profile: UserProfile, context: Context): (Boolean) -> Unit {
    return { newVal ->
        scope.launch {
            try {
                repository.setUserVerification(profile.id, newVal)
                // The message depends on the new value: true announces the badge and gift, false
                // announces removal, and both name the user by displayName.
                val msg = if (newVal)
                    "Verified Badge & Gift 🎁 sent to ${profile.displayName}!"
                else
                    "Verified badge removed for ${profile.displayName}"
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(context, "Update failed: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
