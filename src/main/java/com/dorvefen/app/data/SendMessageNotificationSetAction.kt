/*
 * Writes a notification to a given document, replacing any existing content, and suspends until
 * the write completes.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.DocumentReference
import com.dorvefen.app.model.NotificationItem
import kotlinx.coroutines.tasks.await

class SendMessageNotificationSetAction(
    private val notifRef: DocumentReference,
    private val notif: NotificationItem
) {
    suspend operator fun invoke(): Void? { return notifRef.set(notif).await() }
}
