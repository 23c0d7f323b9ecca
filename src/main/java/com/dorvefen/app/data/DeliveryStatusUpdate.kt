/*
 * Writes one delivery receipt to chats/{chatId}/messages/{id}, choosing the update map by the
 * message's current status.
 */
package com.dorvefen.app.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.dorvefen.app.model.Message
import kotlinx.coroutines.tasks.await

// Records that this device received the message: adds the recipient to `deliveredTo` together
// with a per-recipient timestamp and sets the status to "delivered", unless it is already "read".
internal class DeliveryStatusUpdate(
    private val repository: DorvefenRepository,
    private val msg: Message,
    private val myUid: String,
    private val nowMs: Long,
) {
    /**
     * Both branches write the same four fields and differ only in status; if the document is
     * missing, the update fails and await throws.
     */
    suspend fun run() {
        // The check reads status from this in-memory Message, not from the server, so read is kept
        // as read.
        if (msg.status == "read") {
            repository.firestore.collection("chats").document(msg.chatId)
                .collection("messages")
                .document(msg.id)
                .update(
                    mapOf(
                        "status" to "read",
                        "deliveredAt" to Timestamp.now(),
                        "deliveredTo" to FieldValue.arrayUnion(myUid),
                        "deliveredTimestamps.$myUid" to nowMs
                    )
                )
                .await()
        } else {
            // Example: sent becomes delivered; arrayUnion skips a uid already in deliveredTo, and
            // the dotted key replaces only this recipient's timestamp.
            repository.firestore.collection("chats").document(msg.chatId)
                .collection("messages")
                .document(msg.id)
                .update(
                    mapOf(
                        "status" to "delivered",
                        "deliveredAt" to Timestamp.now(),
                        "deliveredTo" to FieldValue.arrayUnion(myUid),
                        "deliveredTimestamps.$myUid" to nowMs
                    )
                )
                .await()
        }
    }
}
