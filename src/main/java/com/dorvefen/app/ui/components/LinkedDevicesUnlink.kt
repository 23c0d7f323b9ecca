/*
 * Asks the repository to unlink a desktop session, clears the caller's in-progress flag, then
 * shows a short toast reporting success or failure.
 */
package com.dorvefen.app.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository

suspend fun unlinkLinkedDesktop(
    repository: DorvefenRepository,
    linkedDesktopId: String,
    context: Context,
    isUnlinking: MutableState<Boolean>,
) {
    val okUnlink = repository.unlinkDesktopSession(linkedDesktopId)
    // The flag is cleared whether or not the unlink succeeded.
    isUnlinking.value = false
    Toast.makeText(
        context,
        if (okUnlink) "Desktop session logged out" else "Could not unlink desktop",
        Toast.LENGTH_SHORT,
    ).show()
}
