/*
 * Writes the edited name, bio and photo from Compose state into the user's profile through the
 * repository and reports the result by toast. The sheet is dismissed only when the update returns
 * without throwing. The saving flag is cleared at the end in either case.
 */
package com.dorvefen.app.ui.insta

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.UserProfile

/** Persists edits and closes the sheet. The phone number is passed on unchanged. */
internal suspend fun saveFeedProfile(
    repository: DorvefenRepository,
    uid: String,
    profile: UserProfile?,
    context: Context,
    onDismiss: () -> Unit,
    displayNameDelegate: MutableState<String>,
    bioDelegate: MutableState<String>,
    photoUrlDelegate: MutableState<String>,
    savingDelegate: MutableState<Boolean>
) {
    try {
        // A blank edit, e.g. "   ", keeps the stored display name; with a null profile the name
        // becomes an empty string.
        val name = displayNameDelegate.value.trim().ifBlank { profile?.displayName.orEmpty() }
        // Bio is trimmed, but the photo value is sent exactly as held, including when blank.
        repository.updateUserProfileDetails(
            uid = uid,
            displayName = name,
            bio = bioDelegate.value.trim(),
            phoneNumber = profile?.phoneNumber.orEmpty(),
            photoBase64 = photoUrlDelegate.value
        )
        Toast.makeText(context, "Profile updated ✨", Toast.LENGTH_SHORT).show()
        onDismiss()
    } catch (e: Exception) {
        // Shows the exception's own message, or a fallback when it has none; the sheet stays open.
        Toast.makeText(context, e.message ?: "Update failed", Toast.LENGTH_SHORT).show()
    }
    savingDelegate.value = false
}
