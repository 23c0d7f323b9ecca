/*
 * Acts on a scanned QR result according to its variant. User codes resolve a profile into
 * scannedUserProfile. Group and community codes ask the repository to join and show its returned
 * message as a toast. Desktop-link codes open the linked-devices sheet. Exceptions are swallowed,
 * so a failed lookup or join shows no toast and changes no state.
 */
package com.dorvefen.app

import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.UserProfile

/**
 * Routes a parsed QR code result to the correct action.
 */
internal suspend fun handleQrResult(
    parsed: com.dorvefen.app.util.ParsedQrResult,
    repository: DorvefenRepository,
    context: android.content.Context,
    scannedUserProfile: MutableState<UserProfile?>,
    selectedChat: MutableState<Chat?>,
    selectedCommunityId: MutableState<String?>,
    showCommunitiesOverlay: MutableState<Boolean>,
    showLinkedDevicesSheet: MutableState<Boolean>
) {
    try {
        when (parsed) {
            is com.dorvefen.app.util.ParsedQrResult.User -> {
                val u = parsed.user
                // The uid lookup comes first, and the username is tried only if it finds nothing.
                // For example, a blank uid with username "x" skips straight to
                // findUserByUsername("x").
                val prof = if (u.uid.isNotEmpty()) repository.getUserProfile(u.uid) else null
                if (prof != null) {
                    scannedUserProfile.value = prof
                } else if (u.username.isNotEmpty()) {
                    val byUsername = repository.findUserByUsername(u.username)
                    if (byUsername != null) scannedUserProfile.value = byUsername
                    else Toast.makeText(context, "Pookie Chat profile not found", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, "Pookie Chat profile not found", Toast.LENGTH_SHORT).show()
                }
            }
            is com.dorvefen.app.util.ParsedQrResult.Group -> {
                // ifBlank also treats a whitespace-only invite code as absent and falls back to
                // chatIdOrCode.
                val s = parsed.inviteCode.ifBlank { parsed.chatIdOrCode }
                val (c, msg) = repository.requestOrJoinGroup(s)
                // The toast is shown whether or not a chat came back. A chat is selected only when
                // it is non-null.
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                c?.let { selectedChat.value = it }
            }
            is com.dorvefen.app.util.ParsedQrResult.CommunityInvite -> {
                val s = parsed.inviteCode.ifBlank { parsed.communityIdOrCode }
                val (joined, msg) = repository.joinCommunityByIdOrCode(s)
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                joined?.let {
                    // A successful join sets the community id before opening the overlay.
                    selectedCommunityId.value = it.id
                    showCommunitiesOverlay.value = true
                }
            }
            is com.dorvefen.app.util.ParsedQrResult.DesktopLink -> {
                showLinkedDevicesSheet.value = true
            }
        }
    } catch (e: Exception) {
        // Silently ignore unexpected errors
    }
}
