package com.dorvefen.app.ui

import com.dorvefen.app.model.DorvefenAvatar

/** Click handler that posts the given avatar to the status. */
fun avatarPostStatusAction(
    onPostToStatus: (String, String, Boolean) -> Unit,
    avatar: DorvefenAvatar
): () -> Unit = {
    onPostToStatus("My Pookie Chat Avatar: ${avatar.name}", avatar.avatarUrl, true)
}
