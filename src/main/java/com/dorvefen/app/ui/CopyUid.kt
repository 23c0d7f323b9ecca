/*
 * Copies a profile's id to the system clipboard and confirms with a short toast showing that id.
 */
package com.dorvefen.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import com.dorvefen.app.model.UserProfile

/**
 * Copies a user's ID to the clipboard.
 */
internal class CopyUid(
    private val context: Context,
    private val user: UserProfile,
) : () -> Unit {
    /**
     * As a () -> Unit, an instance can be passed directly wherever a no-argument callback is
     * expected.
     */
    override fun invoke() {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("User ID", user.id))
        Toast.makeText(context, "Copied UID: ${user.id}", Toast.LENGTH_SHORT).show()
    }
}
