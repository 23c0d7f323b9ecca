/*
 * Commits a poll message and its chat summary together in one Firestore batch, so either both land
 * or neither does, then marks the local copy synced. An active write-quota shield skips the whole
 * path, and a quota error during commit re-arms that shield.
 */
package com.dorvefen.app.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.dorvefen.app.model.Message
import kotlinx.coroutines.tasks.await

/**
 * Writes the poll message and the chat summary update in a single batch,
 * then marks the message as synced locally.
 */
internal suspend fun DorvefenRepository.writePollMessage(
    chatId: String,
    displayText: String,
    myUid: String,
    nowTs: Timestamp,
    recipients: List<String>,
    msgRef: DocumentReference,
    message: Message
) {
    // Returning here leaves the message unsynced locally.
    if (DorvefenRepository.isWriteQuotaActive()) return
    try {
        val chatUpdates = mutableMapOf<String, Any>(
            "id" to chatId,
            "chatId" to chatId,
            "lastMessage" to displayText,
            "lastMessageType" to "poll",
            "lastMessageSenderId" to myUid,
            "lastMessageStatus" to "sent",
            "lastMessageTimestamp" to nowTs,
            "updatedAt" to nowTs
        )
        // Each recipient's unread count is incremented on the server; recipients [a, b] yield {a:
        // +1, b: +1}, and merge leaves other users' counts untouched.
        chatUpdates["unreadCounts"] = recipients.associateWith { FieldValue.increment(1) }
        firestore.batch().apply {
            set(msgRef, message)
            set(firestore.collection("chats").document(chatId), chatUpdates, SetOptions.merge())
        }.commit().await()
        // Runs only after the commit succeeds, so the local synced flag never gets ahead of the
        // server.
        localStore.markMessageSynced(message.id)
    } catch (e: Exception) {
        // Other errors are swallowed without logging.
        if (DorvefenRepository.isQuotaException(e)) DorvefenRepository.activateWriteQuotaShield(e)
    }
}
