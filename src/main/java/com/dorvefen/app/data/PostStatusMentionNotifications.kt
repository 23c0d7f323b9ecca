/*
 * Writes one "status_mention" notification into each mentioned user's notifications subcollection,
 * carrying the sender's uid, name and photo and the current time.
 */
package com.dorvefen.app.data

import com.google.firebase.Timestamp
import com.dorvefen.app.model.NotificationItem

internal class PostStatusMentionNotifications(
    private val mentionedUserIds: List<String>,
    private val repository: DorvefenRepository,
    private val myUid: String,
    private val myName: String,
    private val myPhoto: String,
) {
    suspend operator fun invoke() {
        // Each recipient has its own try block, so an exception for one user does not stop the
        // others.
        mentionedUserIds.forEach { mentionedUid ->
            try {
                val notifRef =
                    repository.firestore.collection("users").document(mentionedUid)
                        .collection("notifications").document()
                notifRef.set(
                    NotificationItem(
                        id = notifRef.id,
                        recipientUid = mentionedUid,
                        senderId = myUid,
                        senderName = myName,
                        senderPhoto = myPhoto,
                        title = "Status Mention",
                        body = "$myName mentioned you in a status",
                        type = "status_mention",
                        timestamp = Timestamp.now(),
                    ),
                )
            } catch (e: Exception) {
            }
        }
    }
}
