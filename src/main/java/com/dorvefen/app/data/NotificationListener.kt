/*
 * Keeps one Firestore snapshot listener on the user's 15 newest notifications for as long as
 * consumers are registered and the shared uid still equals myUid. It registers the listener again
 * after each error, with an exponential backoff or a quota wait. Each ADDED notification from
 * another sender is offered to every consumer that has not seen it yet. The rules depend on the
 * notification type, the first-load flag and the consumer key, and every decision marks the
 * notification seen for that consumer. The active registration is stored under notifLock so that
 * the finally block can remove it.
 */
package com.dorvefen.app.data

import android.util.Log
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import com.dorvefen.app.model.NotificationItem
import com.dorvefen.app.model.toNotificationItemCompat
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Phiên lắng nghe Firestore cho coroutine đăng ký thông báo.
 * Gỡ listener hiện tại nếu có; chỉ dùng khi UID người đăng nhập vẫn khớp phiên consumer.
 */
internal suspend fun runNotificationListener(
    repository: DorvefenRepository,
    scope: CoroutineScope,
    myUid: String
) {
    // The listener callback also writes this value: any good snapshot resets it to 2 s. Non-quota
    // errors double it, giving waits of 2, 4, 8 and 16 s, then 30 s at most.
    var backoffMs = 2_000L
    try {
        while (scope.isActive &&
            DorvefenRepository.notifConsumers.isNotEmpty() &&
            DorvefenRepository.sharedNotifUid == myUid) {
            // No listener is attached while the quota shield is on. The loop waits out the
            // remaining shield time, clamped to 1.5–45 s plus 300 ms, then checks its loop
            // conditions again.
            if (DorvefenRepository.isQuotaShieldActive(repository.context)) {
                val waitMs = (DorvefenRepository.quotaExhaustedUntilMs - System.currentTimeMillis())
                    .coerceIn(1_500L, 45_000L)
                delay(waitMs + 300L)
                continue
            }

            // Only a listener error completes this, and only the first error counts. Awaiting it
            // keeps the loop on one registration until Firestore reports a failure.
            val errDef = CompletableDeferred<FirebaseFirestoreException?>()

            val reg = repository.firestore.collection("users").document(myUid)
                .collection("notifications")
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(15)
                .addSnapshotListener { snapshot, error ->
                    if (error != null) {
                        Log.w("DorvefenRepo", "Error listening for user notifications: ${error.message}")
                        if (!errDef.isCompleted) errDef.complete(error)
                        return@addSnapshotListener
                    }
                    DorvefenRepository.clearQuotaShield(repository.context)
                    backoffMs = 2_000L
                    // The first snapshot after sharedNotifFirstLoad was set counts as the initial
                    // load. Clearing the flag here makes later snapshots count as live arrivals.
                    val isFirstLoad = DorvefenRepository.sharedNotifFirstLoad
                    DorvefenRepository.sharedNotifFirstLoad = false
                    val listenerStartMs = DorvefenRepository.sharedNotifStartMs
                    snapshot?.documentChanges?.forEach { change ->
                        if (change.type == DocumentChange.Type.ADDED) {
                            val doc = change.document
                            val notifId = doc.id
                            val notif = doc.toNotificationItemCompat() ?: NotificationItem(id = notifId)
                            if (notif.senderId != myUid) {
                                val nowMs = System.currentTimeMillis()
                                // With seconds=100 and nanoseconds=250_000_000, the result is
                                // 100_250 ms. A positive createdAtMs replaces this value.
                                var notifMs = notif.timestamp.seconds * 1000L +
                                    notif.timestamp.nanoseconds / 1_000_000L
                                if (notif.createdAtMs > 0L) notifMs = notif.createdAtMs
                                // Copying the entries lets consumers be added or removed while
                                // this loop runs.
                                DorvefenRepository.notifConsumers.entries.toList().forEach { (consumerKey, deliver) ->
                                    if (repository.hasSeenNotification(notifId, consumerKey)) return@forEach
                                    // Luật giao:
                                    // - cuộc gọi: must be fresh + unread
                                    // - tin thường: first load chỉ lấy unread chưa quá cũ, snapshot sau thì hiện mới
                                    //   (trừ tin đã đọc với consumer "service")
                                    val finalShouldDeliver = if (notif.type == "call") {
                                        // An unknown time counts as infinitely old. A call sent
                                        // 30_000 ms ago has an age above 25_000, so it is not
                                        // delivered even if it is unread.
                                        val age = if (notifMs > 0L) nowMs - notifMs else Long.MAX_VALUE
                                        !notif.isRead && age <= 25_000L
                                    } else if (isFirstLoad) {
                                        // On the first load, items more than 10 minutes older than
                                        // the listener start are stale. An item with no time is
                                        // never stale.
                                        val isStale = notifMs > 0L && (listenerStartMs - notifMs) > 600_000L
                                        !isStale && !notif.isRead
                                    } else if (consumerKey == "service" && notif.isRead) {
                                        false
                                    } else {
                                        true
                                    }
                                    // Both branches mark the notification seen, so each consumer
                                    // decides on a notification only once. Marking it before the
                                    // launch also blocks a second delivery from a later snapshot.
                                    if (finalShouldDeliver) {
                                        repository.markNotificationSeen(notifId, consumerKey)
                                        repository.repoScope.launch {
                                            repository.stillRingingCheck(consumerKey, doc, notif, notifMs, deliver)
                                        }
                                    } else {
                                        repository.markNotificationSeen(notifId, consumerKey)
                                    }
                                }
                            }
                        }
                    }
                }

            synchronized(DorvefenRepository.notifLock) { DorvefenRepository.sharedNotifReg = reg }
            val err = errDef.await()
            synchronized(DorvefenRepository.notifLock) {
                // The slot is cleared only if it still holds this registration, so a newer one
                // stored there survives.
                if (DorvefenRepository.sharedNotifReg == reg) DorvefenRepository.sharedNotifReg = null
            }
            reg.remove()

            if (err != null) {
                // A quota error turns the shield on and waits 5–45 s plus 300 ms. The backoff is
                // then reset, so quota waits never make it grow.
                if (DorvefenRepository.isQuotaException(err)) {
                    DorvefenRepository.activateQuotaShield(repository.context, err)
                    val waitMs = (DorvefenRepository.quotaExhaustedUntilMs - System.currentTimeMillis()).coerceIn(5_000L, 45_000L)
                    delay(waitMs + 300L)
                    backoffMs = 2_000L
                } else {
                    delay(backoffMs)
                    backoffMs = (backoffMs * 2L).coerceAtMost(30_000L)
                }
            }
        }
    } finally {
        // On normal exit or cancellation, whatever registration is still stored is removed.
        synchronized(DorvefenRepository.notifLock) {
            DorvefenRepository.sharedNotifReg?.remove()
            DorvefenRepository.sharedNotifReg = null
        }
    }
}
