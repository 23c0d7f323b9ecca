/*
 * Inverts otherUid's block state through the repository: a blocked user is unblocked, and an
 * unblocked user is blocked.
 */
package com.dorvefen.app.ui

import com.dorvefen.app.data.DorvefenRepository

private suspend fun ToggleUserBlock(
    repository: DorvefenRepository,
    otherUid: String,
    isBlocked: Boolean,
) {
    repository.blockUser(otherUid, block = !isBlocked)
}
