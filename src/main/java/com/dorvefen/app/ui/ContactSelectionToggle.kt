/*
 * Builds a checkbox callback that flips one contact's id in the shared selected-id set.
 */
package com.dorvefen.app.ui

import androidx.compose.runtime.MutableState

import com.dorvefen.app.model.UserProfile

/** Checkbox toggle handler for a contact */
internal fun ContactSelectionToggle(
    isChecked: Boolean,
    contact: UserProfile,
    selectedIdsState: MutableState<Set<String>>
): (Boolean) -> Unit {
    // Direction follows the captured isChecked, not the value passed in.
    return { it: Boolean ->
        selectedIdsState.value = if (isChecked) selectedIdsState.value - contact.id else selectedIdsState.value + contact.id
    }
}
