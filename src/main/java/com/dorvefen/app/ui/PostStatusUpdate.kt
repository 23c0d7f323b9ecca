/*
 * Builds a status post from a picked sticker or avatar, posts it through the repository, then
 * shows a toast and closes the sheet.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.dorvefen.app.data.DorvefenRepository

/** Posts the picked sticker or avatar to the user's status and closes the sheet. */
internal suspend fun postStatusUpdate(
    visual: String,
    title: String,
    isAvatar: Boolean,
    repository: DorvefenRepository,
    context: Context,
    showStickerAvatarSheet: MutableState<Boolean>,
) {
    // The visual goes on the first line and the title on the second, e.g. "😀" and "Smile" give
    // "😀\nSmile".
    val content = "$visual\n$title"
    val color = if (isAvatar) "#128C7E" else "#075E54"
    val type = if (isAvatar) "image" else "text"
    // Only an avatar whose visual starts with "http" is passed as the image; stickers and other
    // avatars send an empty image field.
    val imageBase64 = if (isAvatar && visual.startsWith("http")) visual else ""
    repository.postStatus(content, title, color, imageBase64, type)
    Toast.makeText(context, "Posted to your Status!", Toast.LENGTH_SHORT).show()
    // Unlike the send helpers, nothing catches errors here, so if postStatus throws, no toast
    // appears and the sheet stays open.
    showStickerAvatarSheet.value = false
}
