/*
 * Creates a group chat flagged as a Study Squad, with the trimmed squad name as its title and the
 * trimmed goal as its description. On success it confirms with a toast, closes the dialog, resets
 * the name, goal and member selection, and opens the new chat through onChatSelected. On any
 * exception only an error toast appears, so the user's entries stay in place for another attempt.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.UserProfile

class CreateStudySquadAction(
    private val repository: DorvefenRepository,
    private val chosenMembers: List<UserProfile>,
    private val context: Context,
    private val onChatSelected: (Chat) -> Unit,
    private val squadNameInput: MutableState<String>,
    private val squadGoalInput: MutableState<String>,
    private val showCreateStudySquadDialog: MutableState<Boolean>,
    private val selectedSquadMemberIds: MutableState<Set<String>>,
) : suspend () -> Unit {
        override suspend fun invoke() {
            try {
                val newChat = repository.createGroupChat(
                    title = squadNameInput.value.trim(),
                    memberProfiles = chosenMembers,
                    isStudySquad = true,
                    description = squadGoalInput.value.trim()
                )
                // This runs before the inputs are reset, so the toast can still quote the squad
                // name.
                Toast.makeText(context, "Study Squad '${squadNameInput.value.trim()}' created! 📚🎓", Toast.LENGTH_SHORT).show()
                showCreateStudySquadDialog.value = false
                squadNameInput.value = ""
                squadGoalInput.value = ""
                selectedSquadMemberIds.value = emptySet()
                onChatSelected(newChat)
            } catch (e: Exception) {
                Toast.makeText(context, "Could not create Study Squad: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    
}
