/*
 * Marks a call rejected, naming the caller as the only peer when its id is known.
 */
package com.dorvefen.app

import com.dorvefen.app.data.DorvefenRepository

internal suspend fun rejectIncomingCall(
    callerId: String,
    repository: DorvefenRepository,
    chatId: String,
    callId: String
) {
    // An empty callerId gives an empty peer list.
    val peers = listOfNotNull(callerId.ifEmpty { null })
    repository.updateCallStatus(chatId, callId, "rejected", peers)
}
