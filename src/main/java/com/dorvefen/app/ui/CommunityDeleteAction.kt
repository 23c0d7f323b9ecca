/*
 * Wraps deleting one community as a no-argument callback: each call launches a coroutine in the
 * supplied scope, asks the repository to delete by the community's id, then shows the outcome in a
 * short toast.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Community

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CommunityDeleteAction(private val scope: CoroutineScope, private val repository: DorvefenRepository, private val comm: Community, private val context: Context) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                repository.adminDeleteCommunity(comm.id)
                // The success toast is reached only if the delete call returns without throwing.
                Toast.makeText(context, "Community deleted", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
