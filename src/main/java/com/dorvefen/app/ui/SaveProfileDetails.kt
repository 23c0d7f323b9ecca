/*
 * Trims and normalises the profile edit fields, writes them through the repository, then mirrors
 * the same values into the in-memory profile and clears the saving and dialog flags. The order
 * matters: local state changes only after the suspending repository call returns.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.UserProfile

suspend fun saveProfileDetails(
    repository: DorvefenRepository,
    uid: String,
    context: Context,
    editName: MutableState<String>,
    editAbout: MutableState<String>,
    editPhone: MutableState<String>,
    editUsername: MutableState<String>,
    editDob: MutableState<String>,
    userProfile: MutableState<UserProfile?>,
    isSavingProfile: MutableState<Boolean>,
    showProfileEditDialog: MutableState<Boolean>
) {
    // Blank names and about texts fall back to fixed defaults, so the saved profile never holds
    // them empty.
    val finalName = editName.value.trim().ifEmpty { "Pookie User" }
    val finalAbout = editAbout.value.trim().ifEmpty { "Hey there! I am using Pookie Chat." }
    val finalPhone = editPhone.value.trim()
    // Example: " @Alice" becomes "alice"; only one leading @ is removed, after lowercasing.
    val finalUsername = editUsername.value.trim().lowercase().removePrefix("@")
    val finalDob = editDob.value.trim()

    repository.updateUserProfileDetails(
        uid = uid,
        displayName = finalName,
        about = finalAbout,
        phoneNumber = finalPhone,
        username = finalUsername,
        dob = finalDob
    )
    
    // The edit fields are read again after the save completes
    userProfile.value = userProfile.value?.copy(
        displayName = editName.value.trim().ifEmpty { "Pookie User" },
        about = editAbout.value.trim().ifEmpty { "Hey there! I am using Pookie Chat." },
        phoneNumber = editPhone.value.trim(),
        username = editUsername.value.trim().lowercase().removePrefix("@"),
        dob = editDob.value.trim()
    )
    
    // A null profile stays null after the copy above, but these flags are reset either way.
    isSavingProfile.value = false
    showProfileEditDialog.value = false
    Toast.makeText(context, "Profile updated successfully! ✨", Toast.LENGTH_SHORT).show()
}
