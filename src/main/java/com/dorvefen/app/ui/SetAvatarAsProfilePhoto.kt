/*
 * Sets the user's profile photo to the avatar's URL, then shows a toast naming the avatar and
 * closes the sheet.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.DorvefenAvatar

private suspend fun setAvatarAsProfilePhoto(
    repository: DorvefenRepository,
    avatar: DorvefenAvatar,
    context: Context,
    showStickerAvatarSheetForStatus: MutableState<Boolean>
) {
    repository.updateProfilePhoto(avatar.avatarUrl)
    // Skipped if the update throws, leaving the sheet open.
    Toast.makeText(context, "Profile picture set to ${avatar.name}!", Toast.LENGTH_SHORT).show()
    showStickerAvatarSheetForStatus.value = false
}
