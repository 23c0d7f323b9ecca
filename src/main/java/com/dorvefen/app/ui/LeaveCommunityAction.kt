/*
 * Leaves the community through the repository, then toasts its name and calls onBack; if
 * leaveCommunity throws, neither follows.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Community

internal suspend fun leaveCommunityAction(
    repository: DorvefenRepository,
    community: Community,
    context: Context,
    onBack: () -> Unit,
) {
    repository.leaveCommunity(community.id)

    Toast.makeText(
        context,
        "Left ${community.name}",
        Toast.LENGTH_SHORT,
    ).show()

    onBack()
}
