/*
 * Approves a scanned desktop link request through the repository and updates the Compose state to
 * match. Both outcomes clear the linking flag and the pending request and show a toast. On success
 * the session goes to onDesktopLinked, or onDismiss runs if no handler was given.
 */
package com.dorvefen.app.ui.components

import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.util.ParsedQrResult
import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun linkDesktop(
    repository: DorvefenRepository,
    linkReq: ParsedQrResult.DesktopLink,
    isLinkingDesktopState: androidx.compose.runtime.MutableState<Boolean>,
    context: android.content.Context,
    onDesktopLinked: ((com.dorvefen.app.model.DesktopLinkSession) -> Unit)?,
    onDismiss: () -> Unit,
    pendingDesktopLinkState: androidx.compose.runtime.MutableState<ParsedQrResult.DesktopLink?>,
    resolveHandled: AtomicBoolean,
) {
    repository.approveDesktopLinkSession(linkReq.sessionId, linkReq.desktopName)
        .onSuccess { session ->
            isLinkingDesktopState.value = false
            pendingDesktopLinkState.value = null
            Toast.makeText(
                context,
                "Desktop linked: ${session.desktopName}",
                Toast.LENGTH_SHORT,
            ).show()
            if (onDesktopLinked != null) {
                onDesktopLinked(session)
            } else {
                onDismiss()
            }
        }
        .onFailure { e ->
            isLinkingDesktopState.value = false
            // Only the failure path resets resolveHandled; success leaves it set.
            resolveHandled.set(false)
            pendingDesktopLinkState.value = null
            Toast.makeText(
                context,
                e.localizedMessage ?: "Failed to link desktop",
                Toast.LENGTH_LONG,
            ).show()
        }
}
