/*
 * Converts an edited bitmap with editedBitmapToBase64 on the IO dispatcher, then sends it as an
 * image message with a caption and sender name. A sound plays before sending, and a toast reports
 * a false send result or any exception.
 */
package com.dorvefen.app.ui

import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository

internal class SendEditedPhoto(
    private val context: android.content.Context,
    private val repository: DorvefenRepository,
    private val chatId: String,
    private val caption: String,
    private val currentUserName: String,
    private val editedBmp: android.graphics.Bitmap,
) {
    suspend fun run() {
        try {
            val base64 = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                editedBitmapToBase64(editedBmp)
            }
            // An empty encoding ends silently, with no sound, message or toast.
            if (base64.isEmpty()) return
            com.dorvefen.app.util.SoundHelper.playMessageSentSound(context)
            val ok = repository.sendMessage(chatId, caption, currentUserName, "image", base64)
            if (!ok) Toast.makeText(context, "Photo failed to send. Check connection.", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, "Failed to send photo: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
