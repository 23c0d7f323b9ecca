/*
 * Builds a click callback that launches a coroutine in the given scope to unblock bUid, then shows
 * a toast naming uName.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast

import com.dorvefen.app.data.DorvefenRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Unblocks the user and confirms it with a toast. */
internal fun UnblockUserClick(
    scope: CoroutineScope,
    repository: DorvefenRepository,
    bUid: String,
    context: Context,
    uName: String
): () -> Unit {
    return {
        scope.launch {
            // The toast runs only after blockUser returns, in the scope's coroutine context.
            repository.blockUser(bUid, false)
            Toast.makeText(context, "Unblocked $uName", Toast.LENGTH_SHORT).show()
        }
    }
}
