package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.DorvefenAvatar

internal suspend fun postAvatarToStatus(
    avatar: DorvefenAvatar,
    repository: DorvefenRepository,
    context: Context,
    showStickerAvatarSheetForStatus: MutableState<Boolean>
) {
    // The avatar posts as an image status, with its URL as media and its name as caption.
    repository.postStatus(
        text = "My Pookie Chat Avatar: ${avatar.name}",
        caption = avatar.name,
        bgColor = "#128C7E",
        mediaUrl = avatar.avatarUrl,
        mediaType = "image"
    )
    Toast.makeText(context, "Avatar posted to your Status!", Toast.LENGTH_SHORT).show()
    // The sheet closes only after postStatus returns; if it throws, the toast is skipped and the
    // sheet stays open.
    showStickerAvatarSheetForStatus.value = false
}
