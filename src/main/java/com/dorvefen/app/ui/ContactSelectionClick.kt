package com.dorvefen.app.ui

import androidx.compose.runtime.MutableState

import com.dorvefen.app.model.UserProfile

/** Row click handler: removes the contact's id from the selection if checked, adds it otherwise. */
internal fun ContactSelectionClick(
    isChecked: Boolean,
    contact: UserProfile,
    selectedIdsState: MutableState<Set<String>>
): () -> Unit {
    return {
        // Set minus or plus leaves the set unchanged when removing an absent id or adding a
        // present one.
        selectedIdsState.value = if (isChecked) selectedIdsState.value - contact.id else selectedIdsState.value + contact.id
    }
}
