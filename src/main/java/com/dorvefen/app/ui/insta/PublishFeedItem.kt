/*
 * Collects the post fields from Compose state holders, sends them to
 * DorvefenRepository.createInstaPost, and reports the outcome by toast. Success passes the post
 * mode to onCreated; any Exception only resets the publishing flag and shows its message, or a
 * fallback text when the message is null.
 */
package com.dorvefen.app.ui.insta

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.dorvefen.app.data.DorvefenRepository

/**
 * Publishes the current Insta feed item (post or reel) through the repository.
 */
suspend fun publishFeedItem(
    instaRepository: DorvefenRepository,
    context: Context,
    onCreated: (String) -> Unit,
    caption: MutableState<String>,
    title: MutableState<String>,
    pickedPhotoUrl: MutableState<String>,
    postMode: MutableState<String>,
    pickedVideoUrl: MutableState<String>,
    location: MutableState<String>,
    audioName: MutableState<String>,
    isPublishing: MutableState<Boolean>
) {
    try {
        // Tags are the letters, digits and underscores after each '#', without the '#': "Sunset
        // #beach #sea_2!" yields [beach, sea_2].
        val hashtags = Regex("#([A-Za-z0-9_]+)").findAll(caption.value)
            .map { it.groupValues[1] }.toList()
        
        // Only mode "reel" sends the video URL, the audio name and an aspect ratio of 9/16
        // (0.5625); other modes send empty strings and 1.
        instaRepository.createInstaPost(
            title.value,
            caption.value,
            pickedPhotoUrl.value,
            if (postMode.value == "reel") pickedVideoUrl.value else "",
            location.value,
            hashtags,
            postMode.value,
            if (postMode.value == "reel") audioName.value else "",
            if (postMode.value == "reel") 9f / 16f else 1f
        )
        // The flag is reset before the toast and before onCreated runs.
        isPublishing.value = false
        Toast.makeText(
            context,
            if (postMode.value == "reel") "Reel published to Pookie Feed! 🎬" else "Post published to Pookie Feed! ✨",
            Toast.LENGTH_SHORT
        ).show()
        onCreated(postMode.value)
    } catch (e: Exception) {
        isPublishing.value = false
        Toast.makeText(context, e.message ?: "Failed to publish", Toast.LENGTH_SHORT).show()
    }
}
