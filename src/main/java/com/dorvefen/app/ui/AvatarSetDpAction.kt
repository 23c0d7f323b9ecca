package com.dorvefen.app.ui

import com.dorvefen.app.model.DorvefenAvatar

/** Click handler that sets the given avatar as the profile picture. */
fun avatarSetDpAction(onSetAvatarAsDp: (DorvefenAvatar) -> Unit, avatar: DorvefenAvatar): () -> Unit = {
    onSetAvatarAsDp(avatar)
}
