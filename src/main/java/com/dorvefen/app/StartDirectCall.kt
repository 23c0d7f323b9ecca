/*
 * Starts a direct call with a user unless the repository reports a block between the two fetched
 * profiles, in which case a toast explains and no state changes. The call's chat id comes from the
 * repository's direct chat, or from a locally derived id when that chat has no id or creation
 * throws.
 */
package com.dorvefen.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.UserProfile

internal suspend fun startDirectCall(
    repository: DorvefenRepository,
    targetUser: UserProfile,
    context: Context,
    callType: String,
    scannedUserProfile: MutableState<UserProfile?>,
    activeCall: MutableState<ActiveCallState?>,
    isCallMinimized: MutableState<Boolean>,
) {
    val peerProf = repository.getUserProfile(targetUser.id)
    val myProf = repository.getUserProfile(repository.currentUserId)
    if (repository.isBlockedRelationship(myProf, peerProf, targetUser.id)) {
        Toast.makeText(context, "Call unavailable for blocked contact", Toast.LENGTH_SHORT).show()
        return
    }

    val myUid = repository.currentUserId
    // Direct chat ids order the two user ids so both sides derive the same id.
    val fallback = if (myUid.isNotEmpty()) {
        // Plain string comparison, so users "b" and "a" both yield "direct_a_b".
        if (myUid < targetUser.id) "direct_${myUid}_${targetUser.id}"
        else "direct_${targetUser.id}_${myUid}"
    } else {
        "direct_calls"
    }
    val chatId = try {
        val chat = repository.createOrGetDirectChat(targetUser)
        // Prefers id, then chatId, and uses the derived fallback only when both are empty.
        chat.id.ifEmpty { chat.chatId }.ifEmpty { fallback }
    } catch (_: Exception) {
        fallback
    }

    // Clearing the scanned profile and un-minimizing shows the new call in full view.
    scannedUserProfile.value = null
    activeCall.value = ActiveCallState(chatId, targetUser, callType)
    isCallMinimized.value = false
}
