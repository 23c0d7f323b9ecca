/*
 * Sends the trimmed draft to the channel, then empties the draft; if the send throws, the draft is
 * kept.
 */
package com.dorvefen.app.ui

import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Channel

internal suspend fun postChannelMessage(
    repository: DorvefenRepository,
    channel: Channel,
    postMessage: MutableState<String>
) {
    repository.postToChannel(channel.id, postMessage.value.trim())
    postMessage.value = ""
}
