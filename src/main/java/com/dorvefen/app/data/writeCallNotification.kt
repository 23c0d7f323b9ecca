/*
 * Stores a notification under the recipient's notifications subcollection, replacing any document
 * with the same id.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.DocumentReference
import com.dorvefen.app.model.NotificationItem
import kotlinx.coroutines.tasks.await

suspend fun writeCallNotification(repository: DorvefenRepository,recipientUid: String,notifRef: DocumentReference,notif: NotificationItem): Void? {
    // Only notifRef's id is reused: its own parent path is ignored, and set without options
    // overwrites rather than merges.
    return repository.firestore.collection("users").document(recipientUid).collection("notifications").document(notifRef.id).set(notif).await()
}
