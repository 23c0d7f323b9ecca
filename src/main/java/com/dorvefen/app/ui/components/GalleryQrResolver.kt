/*
 * Connects a picked gallery image to the shared QR payload handling: it decodes the image, clears
 * the resolving flag, and passes any non-blank text to handleRawQrPayload with the caller's state
 * holders and callbacks.
 */
package com.dorvefen.app.ui.components

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.Community
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.util.ParsedQrResult
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes a QR code from a gallery image off the main thread and hands its payload on.
 */
internal suspend fun resolveGalleryQr(
    context: Context,
    uri: Uri,
    isResolving: MutableState<Boolean>,
    resolveHandled: AtomicBoolean,
    repository: DorvefenRepository,
    scope: CoroutineScope,
    pendingDesktopLink: MutableState<ParsedQrResult.DesktopLink?>,
    onCommunityJoined: (Community) -> Unit,
    onDismiss: () -> Unit,
    onGroupJoined: (Chat) -> Unit,
    onUserScanned: (UserProfile) -> Unit
) {
    // The decode runs on the IO dispatcher so the caller's coroutine is not blocked while the
    // image is read. The result may be null.
    val raw = withContext(Dispatchers.IO) { decodeQrFromUri(context, uri) }
    // The flag is cleared before the blank check, so it is reset on both the early return and the
    // handoff paths.
    isResolving.value = false
    // Null and blank text are treated alike. A toast is shown and the function returns, so
    // handleRawQrPayload never sees an empty payload.
    if (raw.isNullOrBlank()) {
        Toast.makeText(context, "No valid QR code found in this image", Toast.LENGTH_SHORT).show()
        return
    }
    // The resolveHandled, scope and pendingDesktopLink holders are passed through unchanged, and
    // handleUnknownPayload is set to true for gallery scans.
    handleRawQrPayload(
        context = context,
        resolveHandled = resolveHandled,
        repository = repository,
        scope = scope,
        pendingDesktopLink = pendingDesktopLink,
        isResolving = isResolving,
        onCommunityJoined = onCommunityJoined,
        onDismiss = onDismiss,
        onGroupJoined = onGroupJoined,
        onUserScanned = onUserScanned,
        raw = raw,
        handleUnknownPayload = true
    )
}
