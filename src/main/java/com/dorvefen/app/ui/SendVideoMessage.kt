/*
 * Turns a picked video into a chat message: it builds the payload, thumbnail and size label on the
 * IO dispatcher, warns when the clip was not embedded, plays the sent sound, and sends an
 * empty-text video message through the repository.
 */
package com.dorvefen.app.ui

import android.net.Uri
import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.util.SoundHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendVideoMessage(
    context: android.content.Context,
    repository: DorvefenRepository,
    chatId: String,
    currentUserName: String,
    uri: Uri
) {
    try {
        Toast.makeText(context, "Preparing video...", Toast.LENGTH_SHORT).show()
        val videoMeta = withContext(Dispatchers.IO) { loadVideoMeta(context, uri) }
        // A payload without the data: prefix is the local file path used for clips over 650 KB or
        // empty copies.
        if (!videoMeta.first.startsWith("data:")) {
            Toast.makeText(context, "Large video saved locally (clips ≤ 650 KB play for friends too)", Toast.LENGTH_LONG).show()
        }
        SoundHelper.playMessageSentSound(context)
        repository.sendMessage(
            chatId = chatId,
            text = "",
            senderName = currentUserName,
            mediaType = "video",
            mediaUrl = videoMeta.first,
            thumbnailUrl = videoMeta.second,
            videoSize = videoMeta.third
        )
    } catch (e: Exception) {
        Toast.makeText(context, "Failed to send video: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
