package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.DesktopLinkSession

/**
 * Unlinks a user's desktop session as an admin and confirms with a toast.
 */
internal class UnlinkDesktopSession(
    private val repository: DorvefenRepository,
    private val sess: DesktopLinkSession,
    private val context: Context,
) {
    suspend operator fun invoke() {
        // Nothing is caught here, so a failed unlink propagates to the caller and the confirmation
        // toast is skipped.
        repository.adminUnlinkDesktopSessionDoc(sess.sessionId, sess.userId)
        Toast.makeText(context, "Unlinked desktop session", Toast.LENGTH_SHORT).show()
    }
}
