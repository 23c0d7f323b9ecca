package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.DorvefenAvatar

/** Sets the picked avatar as the user's profile photo and closes the sheet. */
internal suspend fun setProfilePhotoFromAvatar(
    repository: DorvefenRepository,
    avatar: DorvefenAvatar,
    context: Context,
    showStickerAvatarSheet: MutableState<Boolean>,
) {
    // Nothing catches errors here, so a failed update shows no toast and leaves the sheet open.
    repository.updateProfilePhoto(avatar.avatarUrl)
    Toast.makeText(context, "Profile picture set to ${avatar.name}!", Toast.LENGTH_SHORT).show()
    showStickerAvatarSheet.value = false
}
