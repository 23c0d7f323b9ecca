package com.dorvefen.app.data

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.dorvefen.app.model.NotificationItem
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Per-recipient delivery: tries cache → local → quick network fetch for the
 * recipient's profile, then writes the notification to `notifications/{docId}`.
 */
internal suspend fun DorvefenRepository.notifyRecipient(
    pId: String,
    newMessageRef: DocumentReference,
    myUid: String,
    myCleanName: String,
    notifPhoto: String,
    chatId: String,
    groupNotifTitle: String,
    displayText: String,
    nowMs: Long
) {
    try {
        // Lookup order is cache, then local store, then a network fetch capped at 900 ms. On
        // timeout the profile is null and the token falls back to empty.
        val otherProfile = profileCache[pId]?.first
            ?: localStore.getUser(pId)
            ?: withTimeoutOrNull(900L) { loadOtherProfile(pId) }

        // Allocating the document first lets the notification carry its own id before it is
        // written.
        val notifRef = firestore.collection("notifications").document()

        val notif = NotificationItem(
            id = notifRef.id,
            recipientUid = pId,
            toToken = otherProfile?.fcmToken ?: "",
            senderId = myUid,
            senderName = myCleanName,
            senderPhoto = notifPhoto,
            chatId = chatId,
            messageId = newMessageRef.id,
            title = groupNotifTitle,
            body = displayText,
            type = "message",
            createdAtMs = nowMs,
            timestamp = Timestamp.now()
        )
        // A timeout returns null instead of throwing, so the global write below still runs after a slow
        // write. An exception skips it.
        withTimeoutOrNull(5_000L) {
            writeNotification(pId, notifRef, notif)
        }
        withTimeoutOrNull(3_500L) {
            writeGlobalNotification(notifRef, notif)
        }
    } catch (e: Exception) {
        // Every failure is swallowed here. Quota errors also trip the write shield.
        if (DorvefenRepository.isQuotaException(e)) DorvefenRepository.activateWriteQuotaShield(e)
        Log.w("DorvefenRepo", "Failed to deliver user notification to $pId: ${e.message}")
    }
}
