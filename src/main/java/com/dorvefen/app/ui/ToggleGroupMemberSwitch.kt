/*
 * Switch callback that toggles a user's id in the group selection. The Boolean it receives is
 * ignored and the captured isSelected decides, so {a, b} with b selected becomes {a}.
 */
package com.dorvefen.app.ui

import androidx.compose.runtime.MutableState
import com.dorvefen.app.model.UserProfile

class ToggleGroupMemberSwitch(
    private val isSelected: Boolean,
    private val user: UserProfile,
    private val selectedGroupMemberIds: MutableState<Set<String>>,
) : (Boolean) -> Unit {
            override fun invoke(it: Boolean) { selectedGroupMemberIds.value = if (isSelected) selectedGroupMemberIds.value - user.id else selectedGroupMemberIds.value + user.id }
        
}
