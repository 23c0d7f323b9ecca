/*
 * Sends a banned user's appeal through the repository, reading the form's state holders and
 * writing the outcome back into them.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.UnbanRequest
import com.dorvefen.app.model.UserProfile

internal suspend fun sendUnbanRequest(
    repository: DorvefenRepository,
    bannedProfile: UserProfile,
    context: Context,
    appealName: MutableState<String>,
    appealPhone: MutableState<String>,
    appealId: MutableState<String>,
    appealEmail: MutableState<String>,
    appealReason: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
    localSuccess: MutableState<String>,
    localError: MutableState<String>
) {
    try {
        // Suspends until the repository returns the stored request; any exception skips the
        // success steps.
        val request: UnbanRequest = repository.submitUnbanRequest(
            bannedProfile.id,
            appealName.value,
            appealPhone.value,
            appealId.value,
            appealEmail.value,
            appealReason.value
        )
        // The submitting flag is cleared on both paths, so it resets whether the call succeeds or
        // throws.
        isSubmitting.value = false
        // An attemptCount of 2 yields "Unban request #2 sent to Admin Panel!".
        localSuccess.value = "Unban request #${request.attemptCount} sent to Admin Panel!"
        Toast.makeText(context, "Unban request sent to Admin!", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        isSubmitting.value = false
        // A null localized message falls back to the fixed text.
        localError.value = e.localizedMessage ?: "Failed to send request. Please try again."
    }
}
