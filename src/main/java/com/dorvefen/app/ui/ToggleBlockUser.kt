/*
 * Flips the target user's block state through the repository, then shows a toast saying which way
 * it went.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.UserProfile

suspend fun toggleBlockUser(
    repository: DorvefenRepository,
    targetUser: UserProfile,
    isOtherBlocked: Boolean,
    context: Context,
) {
    // The current state is negated: false becomes true and blocks, while true becomes false and
    // unblocks.
    repository.blockUser(targetUser.id, !isOtherBlocked)
    Toast.makeText(context, if (!isOtherBlocked) "Blocked contact" else "Unblocked contact", Toast.LENGTH_SHORT).show()
}
