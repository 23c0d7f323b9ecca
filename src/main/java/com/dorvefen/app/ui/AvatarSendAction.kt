package com.dorvefen.app.ui

import com.dorvefen.app.model.DorvefenAvatar

/** Click handler that sends the given avatar. */
fun avatarSendAction(onSendAvatar: (DorvefenAvatar) -> Unit, avatar: DorvefenAvatar): () -> Unit = {
    onSendAvatar(avatar)
}
