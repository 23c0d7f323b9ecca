package com.dorvefen.app.ui

import androidx.compose.runtime.MutableState

import com.dorvefen.app.model.UserProfile

/** Checkbox toggle handler for a contact */
internal fun ContactSelectionToggle(
    isChecked: Boolean,
    contact: UserProfile,
    selectedIdsState: MutableState<Set<String>>
): (Boolean) -> Unit {
    return { it: Boolean ->
        var selectedIdsState = selectedIdsState
        var setSelectedIdsState = selectedIdsState
        // The direction comes from isChecked captured at creation, not the lambda argument; set
        // arithmetic absorbs duplicates and absent ids.
        var setSelectedIdsValue = if (isChecked) selectedIdsState.value - contact.id else selectedIdsState.value + contact.id
        setSelectedIdsState.value = setSelectedIdsValue
        Unit
    }
}
