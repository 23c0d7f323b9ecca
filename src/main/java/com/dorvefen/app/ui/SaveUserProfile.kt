/*
 * Saves edits to a user's profile through the repository, then closes the editor and reports the
 * result in a toast.
 */
package com.dorvefen.app.ui

import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.UserProfile

internal suspend fun saveUserProfile(
    repository: DorvefenRepository,
    targetUser: UserProfile,
    context: android.content.Context,
    editName: androidx.compose.runtime.MutableState<String>,
    editUsername: androidx.compose.runtime.MutableState<String>,
    editAbout: androidx.compose.runtime.MutableState<String>,
    editPhone: androidx.compose.runtime.MutableState<String>,
    editEmail: androidx.compose.runtime.MutableState<String>,
    isSavingUser: androidx.compose.runtime.MutableState<Boolean>,
    editingUserProfile: androidx.compose.runtime.MutableState<UserProfile?>,
) {
    try {
        // Each field is read from its edit state when the call is made, and none of them are
        // validated here.
        repository.adminUpdateUserProfile(
            targetUser.id,
            editName.value,
            editUsername.value,
            editAbout.value,
            editPhone.value,
            editEmail.value,
        )
        isSavingUser.value = false
        // Reached only on success; on failure only isSavingUser is reset, and the editor stays
        // open with its edits.
        editingUserProfile.value = null
        Toast.makeText(context, "User profile updated!", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        isSavingUser.value = false
        Toast.makeText(context, "Failed: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
