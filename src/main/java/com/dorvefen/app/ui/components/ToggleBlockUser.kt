/*
 * Flips a user's blocked state through the repository and shows a toast that names the user.
 */
package com.dorvefen.app.ui.components

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.UserProfile

internal suspend fun toggleBlockUser(
    repository: DorvefenRepository,
    user: UserProfile,
    isBlocked: Boolean,
    context: Context,
    currentName: MutableState<String>,
) {
    // isBlocked is the state before the toggle, so false means this call blocks the user.
    repository.blockUser(user.id, !isBlocked)
    // An empty name is replaced by the word user in the message.
    val userName = currentName.value.ifEmpty { "user" }
    if (!isBlocked) {
        Toast.makeText(context, "Blocked $userName", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "Unblocked $userName", Toast.LENGTH_SHORT).show()
    }
}
