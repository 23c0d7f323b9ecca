/*
 * Creates a regular group chat from the chosen members, using the trimmed name as its title. Only
 * on success does it show a confirmation toast, close the dialog, clear the name and member
 * selection, and pass the new chat to onChatSelected. Any exception from the repository call
 * instead ends in an error toast and leaves the dialog and its inputs as they were, so the user
 * can try again.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.UserProfile

class CreateGroupChatAction(
    private val repository: DorvefenRepository,
    private val chosenMembers: List<UserProfile>,
    private val context: Context,
    private val onChatSelected: (Chat) -> Unit,
    private val groupNameInput: MutableState<String>,
    private val showCreateGroupDialog: MutableState<Boolean>,
    private val selectedGroupMemberIds: MutableState<Set<String>>,
) : suspend () -> Unit {
        override suspend fun invoke() {
            try {
                val newChat = repository.createGroupChat(
                    title = groupNameInput.value.trim(),
                    memberProfiles = chosenMembers,
                    isStudySquad = false
                )
                // This runs before the name is cleared below, so the toast can still quote it.
                Toast.makeText(context, "Group '${groupNameInput.value.trim()}' created! 🎉", Toast.LENGTH_SHORT).show()
                showCreateGroupDialog.value = false
                groupNameInput.value = ""
                selectedGroupMemberIds.value = emptySet()
                onChatSelected(newChat)
            } catch (e: Exception) {
                Toast.makeText(context, "Could not create group: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    
}
