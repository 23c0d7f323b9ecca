/*
 * Turns one scanned or pasted string into an action, using an AtomicBoolean so that overlapping
 * calls act only once. An unparseable payload, or a lookup that finds nothing, releases the guard
 * so a later payload can be tried. A desktop link or a successful lookup keeps the guard set.
 */
package com.dorvefen.app.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.handleQrResult
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.Community
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.util.ParsedQrResult
import com.dorvefen.app.util.QrCodeHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Acts once per [resolveHandled] on a scanned payload: a desktop link waits for confirmation in
 * [pendingDesktopLink]; users, groups and communities go through the root's handleQrResult.
 */
internal fun handleRawQrPayload(
    context: Context,
    resolveHandled: AtomicBoolean,
    repository: DorvefenRepository,
    scope: CoroutineScope,
    pendingDesktopLink: MutableState<ParsedQrResult.DesktopLink?>,
    isResolving: MutableState<Boolean>,
    onCommunityJoined: (Community) -> Unit,
    onDismiss: () -> Unit,
    onGroupJoined: (Chat) -> Unit,
    onUserScanned: (UserProfile) -> Unit,
    raw: String,
    handleUnknownPayload: Boolean
) {
    // compareAndSet claims the guard atomically. Any call made while it is already true returns
    // without doing anything.
    if (!resolveHandled.compareAndSet(false, true)) return
    val parsed = QrCodeHelper.parseAnyQrOrLinkPayload(raw)
    if (parsed == null) {
        // handleUnknownPayload only decides whether the toast shows; the guard is released either
        // way.
        if (handleUnknownPayload) Toast.makeText(context, "This QR code is not a Pookie Chat code", Toast.LENGTH_SHORT).show()
        resolveHandled.set(false)
        return
    }
    if (parsed is ParsedQrResult.DesktopLink) {
        // The guard stays set, so later payloads are ignored while this link waits in
        // pendingDesktopLink.
        pendingDesktopLink.value = parsed
        return
    }
    // This is set before the launch so the caller can show progress at once. It is cleared as soon
    // as handleQrResult returns.
    isResolving.value = true
    scope.launch {
        // Fresh local states collect handleQrResult's outcome. The two mutableStateOf(false)
        // arguments are never read here.
        val user = mutableStateOf<UserProfile?>(null)
        val chat = mutableStateOf<Chat?>(null)
        val communityId = mutableStateOf<String?>(null)
        handleQrResult(parsed, repository, context, user, chat, communityId, mutableStateOf(false), mutableStateOf(false))
        isResolving.value = false
        // When more than one result is set, the order decides: user first, then chat, then
        // community. If none is set, the guard is released and onDismiss is skipped.
        when {
            user.value != null -> onUserScanned(user.value!!)
            chat.value != null -> onGroupJoined(chat.value!!)
            communityId.value != null -> onCommunityJoined(Community(id = communityId.value!!))
            else -> { resolveHandled.set(false); return@launch }
        }
        onDismiss()
    }
}
