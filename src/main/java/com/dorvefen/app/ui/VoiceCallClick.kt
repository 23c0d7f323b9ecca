/*
 * A no-argument click handler for voice calls. While isBlockedRel is true it only shows a toast;
 * otherwise it passes the stored user and "voice" to onStartCall.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast

import com.dorvefen.app.model.UserProfile

class VoiceCallClick(
    private val isBlockedRel: Boolean,
    private val context: Context,
    private val onStartCall: (UserProfile, String) -> Unit,
    private val user: UserProfile
) : () -> Unit {
    override operator fun invoke() {
        if (isBlockedRel) {
            Toast.makeText(context, "Unblock contact to call", Toast.LENGTH_SHORT).show()
        } else {
            onStartCall(user, "voice")
        }
    }
}
