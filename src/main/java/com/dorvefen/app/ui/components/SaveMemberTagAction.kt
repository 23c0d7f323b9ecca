/*
 * Writes a member's tag for the group through the repository, then shows a toast and clears the
 * tag target; invoke must run in a coroutine.
 */
package com.dorvefen.app.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.UserProfile

/** Saves (or clears, when blank) a member's tag in the group and closes the tag dialog. */
class SaveMemberTagAction(
    private val repository: DorvefenRepository,
    private val resolvedGroupId: String,
    private val activeTagTarget: UserProfile,
    private val context: Context,
    private val tagInput: MutableState<String>,
    private val memberTagTarget: MutableState<UserProfile?>,
) {
    suspend fun invoke() {
        repository.setGroupMemberTag(resolvedGroupId, activeTagTarget.id, tagInput.value)
        // Whitespace-only input counts as blank and reports a cleared tag, though the text went to
        // the repository exactly as typed.
        Toast.makeText(context, if (tagInput.value.isBlank()) "Member tag cleared" else "Tag updated!", Toast.LENGTH_SHORT).show()
        // Set last, so a save that throws keeps the target and the dialog open.
        memberTagTarget.value = null
    }

}
