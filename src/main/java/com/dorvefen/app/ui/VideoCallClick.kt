/*
 * Two ways to start a video call. A private function builds a minimal UserProfile from separate
 * target fields, and a class holds a full profile and acts as a no-argument click handler. Both
 * show a toast and stop while isBlockedRel is true. Otherwise they pass the profile and "video" to
 * onStartCall.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import com.dorvefen.app.model.UserProfile

private fun VideoCallClick(
    isBlockedRel: Boolean,
    context: Context,
    onStartCall: (UserProfile, String) -> Unit,
    targetId: String,
    targetName: String,
    targetPhoto: String,
) {
    if (isBlockedRel) {
        Toast.makeText(context, "Unblock contact to call", Toast.LENGTH_SHORT).show()
    } else {
        // Only id, display name and photo URL are filled from the target fields.
        val targetUser = UserProfile(
            id = targetId,
            displayName = targetName,
            photoUrl = targetPhoto
        )
        onStartCall(targetUser, "video")
    }
}

/**
 * Implementing () -> Unit lets an instance be passed wherever a click lambda is expected. The
 * check on isBlockedRel uses the value captured when the instance was created.
 */
class VideoCallClick(
    private val isBlockedRel: Boolean,
    private val context: Context,
    private val onStartCall: (UserProfile, String) -> Unit,
    private val user: UserProfile
) : () -> Unit {
    override operator fun invoke() {
        if (isBlockedRel) {
            Toast.makeText(context, "Unblock contact to call", Toast.LENGTH_SHORT).show()
        } else {
            onStartCall(user, "video")
        }
    }
}
