/*
 * Click callback that toggles one user's id in the squad selection. It removes the id if the row
 * was selected when this object was built and adds it otherwise, storing a new set.
 */
package com.dorvefen.app.ui

import androidx.compose.runtime.MutableState
import com.dorvefen.app.model.UserProfile

class ToggleSquadMemberClick(
    private val isSelected: Boolean,
    private val user: UserProfile,
    private val selectedSquadMemberIds: MutableState<Set<String>>,
) : () -> Unit {
            override fun invoke() { selectedSquadMemberIds.value = if (isSelected) selectedSquadMemberIds.value - user.id else selectedSquadMemberIds.value + user.id }
        
}
