/*
 * Writes a notification into the notifications subcollection under user pId, reusing notifRef's
 * document ID.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.DocumentReference
import com.dorvefen.app.model.NotificationItem
import kotlinx.coroutines.tasks.await

class SendMessageNotificationWriteAction(
    private val repository: DorvefenRepository,
    private val pId: String,
    private val notifRef: DocumentReference,
    private val notif: NotificationItem
) {
    suspend operator fun invoke(): Void? {
        // Only notifRef.id is taken from notifRef; its collection path is not used, so the write
        // lands under pId whatever parent notifRef has.
        return repository.firestore.collection("users").document(pId)
            .collection("notifications").document(notifRef.id)
            .set(notif).await()
    }
}
