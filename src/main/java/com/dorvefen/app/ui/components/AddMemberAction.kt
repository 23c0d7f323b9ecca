package com.dorvefen.app.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FieldValue
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** Adds the chosen user to the group's participants and closes the add-member dialog. */
class AddMemberAction(
    private val scope: CoroutineScope,
    private val repository: DorvefenRepository,
    private val liveChat: Chat,
    private val user: UserProfile,
    private val context: Context,
    private val showAddMemberDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Runs in the caller's scope, so cancelling that scope cancels the add along with its
        // toast and dialog close. A failed write keeps the dialog open and says why.
        scope.launch {
            val cid = liveChat.id.ifEmpty { liveChat.chatId }
            // arrayUnion adds the id only when it is absent, so adding an existing member leaves
            // participantIds unchanged.
            try {
                repository.firestore.collection("chats").document(cid).update("participantIds", FieldValue.arrayUnion(user.id)).await()
                Toast.makeText(context, "${user.displayName} added to group!", Toast.LENGTH_SHORT).show()
                showAddMemberDialog.value = false
            } catch (e: Exception) {
                Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

}
