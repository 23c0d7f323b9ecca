/*
 * Decides whether a notification reaches the callback, first marking it read when the consumer key
 * is "ui". Items that are not calls, or that lack a chat or call id, go straight to the callback
 * on the main thread. A call is delivered only if a fresh read of its call document shows an
 * empty, calling or ringing status. It is also delivered if reading timed out or failed within 10
 * seconds of the item's creation.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.NotificationItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Для incoming-call уведомления ещё раз проверяет
 * через fresh Firestore read что звонок всё ещё ringing/calling. Если нет —
 * уведомление вообще не показываем.
 */
internal suspend fun DorvefenRepository.stillRingingCheck(
    consumerKey: String,
    doc: com.google.firebase.firestore.QueryDocumentSnapshot,
    item: NotificationItem,
    itemCreatedMs: Long,
    cb: (NotificationItem) -> Unit
) {
    if (consumerKey == "ui") {
        // Помечаем сразу как прочитанное.
        try {
            // The update is not awaited, so marking the item read never holds up delivery.
            doc.reference.update("isRead", true)
        } catch (_: Exception) {
        }
    }
    if (item.type == "call" && item.chatId.isNotEmpty() && item.callId.isNotEmpty()) {
        var stillRinging = false
        try {
            val callRef = firestore.collection("chats")
                .document(item.chatId).collection("calls").document(item.callId)
            var callSnap = withTimeoutOrNull(2200) { callRef.get().await() }
            // A timeout or a missing document gets one retry after 450 ms; if that retry times
            // out, a third, shorter read follows.
            if (callSnap == null || !callSnap.exists()) {
                delay(450)
                callSnap = withTimeoutOrNull(2000) { callRef.get().await() }
                    ?: withTimeoutOrNull(1000) { callRef.get().await() }
            }
            if (callSnap != null && callSnap.exists()) {
                // Read-hook: успешный read — снимаем quota-shield.
                DorvefenRepository.clearQuotaShield(context)
                val cStatus = callSnap.getString("status") ?: ""
                // Example: status "ended" yields false and nothing is shown, while a document with
                // no status field counts as still ringing.
                stillRinging = cStatus.isEmpty() || cStatus == "calling" || cStatus == "ringing"
            } else if (callSnap == null &&
                System.currentTimeMillis() - itemCreatedMs <= 10_000
            ) {
                // Транзиентный таймаут — доверяем свежему пушу
                stillRinging = true
            }
        } catch (_: Exception) {
            // Ошибка чтения — для свежего звонка тоже считаем транзиентной
            if (System.currentTimeMillis() - itemCreatedMs <= 10_000) {
                stillRinging = true
            }
        }
        if (stillRinging) {
            withContext(Dispatchers.Main) { cb(item) }
        }
        // Returning here keeps a rejected call away from the general delivery below.
        return
    }
    withContext(Dispatchers.Main) { cb(item) }
}
