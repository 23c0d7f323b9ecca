/*
 * Deletes a user as an admin through the repository and reports the outcome in a short toast.
 */
package com.dorvefen.app.ui

import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.UserProfile

internal suspend fun deleteUser(
    repository: DorvefenRepository,
    targetUser: UserProfile,
    context: android.content.Context,
    deletingUserConfirm: androidx.compose.runtime.MutableState<UserProfile?>,
) {
    try {
        repository.adminDeleteUser(targetUser.id)
        // Reached only when the delete call returns without throwing, so on failure the
        // confirmation target stays set.
        deletingUserConfirm.value = null
        Toast.makeText(context, "User deleted", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
