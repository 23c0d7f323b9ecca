package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import com.dorvefen.app.model.UserProfile

private fun VoiceCallClick(
    isBlockedRel: Boolean,
    context: Context,
    onStartCall: (UserProfile, String) -> Unit,
    user: UserProfile,
) {
    // A blocked contact gets a toast. onStartCall runs only when not blocked.
    if (isBlockedRel) {
        Toast.makeText(context, "Unblock contact to call", Toast.LENGTH_SHORT).show()
    } else {
        onStartCall(user, "voice")
    }
}
