/*
 * Encodes an edited bitmap off the main thread and sends it as the group icon, along with the
 * chat's current name and description. It reports the outcome with a toast.
 */
package com.dorvefen.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateGroupIcon(
    repository: DorvefenRepository,
    liveChat: Chat,
    context: Context,
    editedBmp: Bitmap,
    isUpdatingPhoto: MutableState<Boolean>
) {
    try {
        // The suspend call waits here until the IO dispatcher has encoded the bitmap.
        val iconBase64 = withContext(Dispatchers.IO) { 
            com.dorvefen.app.util.MediaHelper.bitmapToProfileBase64(editedBmp) 
        }
        // Fall back to the chat id when the group id is empty
        val gId = liveChat.id.ifEmpty { liveChat.chatId }
        // The name and description are resent from liveChat as they are.
        repository.updateGroupDetails(gId, liveChat.groupName, iconBase64, liveChat.groupDescription)
        Toast.makeText(context, "Group icon updated!", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Failed to update icon: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        // Clearing the flag in finally resets the updating state on success and on failure.
        isUpdatingPhoto.value = false
    }
}
