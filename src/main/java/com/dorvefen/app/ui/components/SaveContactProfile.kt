/*
 * Writes the edited name, about text and phone number for a user through the repository, then
 * confirms with a toast.
 */
package com.dorvefen.app.ui.components

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.UserProfile

internal suspend fun saveContactProfile(
    repository: DorvefenRepository,
    user: UserProfile,
    context: Context,
    editName: MutableState<String>,
    editAbout: MutableState<String>,
    editPhone: MutableState<String>,
) {
    // Reads each edit state's value when the call is made; this function does not change or clear
    // the states.
    repository.updateUserProfileDetails(
        uid = user.id,
        displayName = editName.value,
        about = editAbout.value,
        phoneNumber = editPhone.value,
    )
    Toast.makeText(context, "Contact saved successfully", Toast.LENGTH_SHORT).show()
}
