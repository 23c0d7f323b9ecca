/*
 * Wraps a group flag change as a callback taking the new value: each call launches a coroutine in
 * the supplied scope, passes the group's id and that value to the repository, then shows the
 * outcome in a short toast.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class GroupToggleAction(private val scope: CoroutineScope, private val repository: DorvefenRepository, private val grp: Chat, private val context: Context) : (Boolean) -> Unit {
    override fun invoke(newVal: Boolean) {
        scope.launch {
            try {
                repository.toggleGroupFlag(grp.id, newVal)
                Toast.makeText(context, "Group updated", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // Any exception from the repository call ends up here, and a null message shows as
                // "Error: null" through the string template.
                Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
