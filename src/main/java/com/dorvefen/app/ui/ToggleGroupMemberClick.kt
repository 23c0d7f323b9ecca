/*
 * Click callback that toggles one user's id in the group selection. It removes the id if the row
 * was selected when this object was built and adds it otherwise, storing a new set.
 */
package com.dorvefen.app.ui

import androidx.compose.runtime.MutableState
import com.dorvefen.app.model.UserProfile

class ToggleGroupMemberClick(
    private val isSelected: Boolean,
    private val user: UserProfile,
    private val selectedGroupMemberIds: MutableState<Set<String>>,
) : () -> Unit {
            override fun invoke() { selectedGroupMemberIds.value = if (isSelected) selectedGroupMemberIds.value - user.id else selectedGroupMemberIds.value + user.id }
        
}
