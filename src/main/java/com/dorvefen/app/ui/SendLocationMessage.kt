/*
 * Sends a chat message of type "location" that carries the coordinates, address and caption, and
 * shows a toast only when the repository reports that sending failed.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.util.SoundHelper

suspend fun sendLocationMessage(
    context: Context,
    repository: DorvefenRepository,
    chatId: String,
    caption: String,
    currentUserName: String,
    lat: Double,
    lng: Double,
    addr: String,
) {
    // This plays before the send is awaited, so the sound is heard even when sending fails.
    SoundHelper.playMessageSentSound(context)
    val success = repository.sendMessage(chatId, caption, currentUserName, "location", locationLat = lat, locationLng = lng, locationAddress = addr)
    if (!success) {
        Toast.makeText(context, "Could not send location. Check connection.", Toast.LENGTH_SHORT).show()
    }
}
