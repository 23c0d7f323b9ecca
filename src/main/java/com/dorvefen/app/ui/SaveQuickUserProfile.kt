/*
 * Saves a chosen username onto an existing profile and copies the profile's other fields
 * unchanged. It then moves on to the post-auth flow whatever the update's outcome.
 */
package com.dorvefen.app.ui

import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.UserProfile

suspend fun saveQuickUserProfile(
    repository: DorvefenRepository,
    gUser: UserProfile,
    quickUname: String,
    isLoading: MutableState<Boolean>,
    onAuthSuccess: () -> Unit
) {
    try {
        repository.updateProfileUsernameAndDetails(
            gUser.id,
            quickUname,
            gUser.displayName,
            gUser.phoneNumber,
            gUser.age,
            gUser.gender,
            gUser.photoUrl,
            gUser.about
        )
    } catch (_: Exception) {
        // A failed update does not block sign-in
    }
    // The loading flag is cleared before proceedAfterAuth, which also receives this flag.
    isLoading.value = false
    proceedAfterAuth(onAuthSuccess, isLoading, gUser.id)
}
