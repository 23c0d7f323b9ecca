/*
 * Puts a username on the system clipboard as plain text and confirms with a short toast naming it.
 */
package com.dorvefen.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

/**
 * Copies a username to the clipboard.
 */
internal class CopyUsername(
    private val context: Context,
    private val uname: String,
) : () -> Unit {
    override fun invoke() {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // "Username" is only the clip's label; the pasted text is uname alone.
        cm.setPrimaryClip(ClipData.newPlainText("Username", uname))
        Toast.makeText(context, "Copied $uname", Toast.LENGTH_SHORT).show()
    }
}
