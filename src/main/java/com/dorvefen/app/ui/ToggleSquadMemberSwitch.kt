/*
 * Switch callback that toggles a user's id in the squad selection. The Boolean it receives is
 * ignored and the captured isSelected decides, so {a} with b unselected becomes {a, b}.
 */
package com.dorvefen.app.ui

import androidx.compose.runtime.MutableState
import com.dorvefen.app.model.UserProfile

class ToggleSquadMemberSwitch(
    private val isSelected: Boolean,
    private val user: UserProfile,
    private val selectedSquadMemberIds: MutableState<Set<String>>,
) : (Boolean) -> Unit {
            override fun invoke(it: Boolean) { selectedSquadMemberIds.value = if (isSelected) selectedSquadMemberIds.value - user.id else selectedSquadMemberIds.value + user.id }
        
}
