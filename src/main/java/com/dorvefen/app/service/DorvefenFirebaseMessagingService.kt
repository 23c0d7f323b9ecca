/*
 * Receives Firebase Cloud Messaging events: a refreshed token is handed to DorvefenRepository, and
 * an incoming data payload is read into local fields and routed by its "type" value. Calls show an
 * incoming-call notification and acknowledge the ring; call-ended types clear that notification
 * and stop call audio; every other type is saved as a message and may raise a message
 * notification. Repository work runs in fire-and-forget IO coroutines, so it is not awaited and
 * its exceptions are caught rather than passed back to the system.
 */
package com.dorvefen.app.service

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.util.NotificationHelper
import com.dorvefen.app.util.SoundHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DorvefenFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "DorvefenFCMService"
    }

    /**
     * Called when a new FCM token is generated.
     * The token is stored through the repository so this device can be targeted.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "Refreshed FCM Token: $token")

        // The token is saved off the main thread in a new scope that nothing cancels; a failure is
        // only logged, so the stored token stays as it was until the next refresh.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val repo = DorvefenRepository(applicationContext)
                repo.updateFcmToken(token)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to update FCM token in user document: ${e.message}")
            }
        }
    }

    /**
     * Called when a push message is received.
     * Parses the metadata in the 'data' block and shows the matching call or message notification.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d(TAG, "From: ${remoteMessage.from}, data: ${remoteMessage.data}")

        val data = remoteMessage.data
        val notification = remoteMessage.notification

        // A payload without "type" goes to the message branch, and missing ids become empty
        // strings rather than null.
        val type = data["type"] ?: "message"
        val chatId = data["chatId"] ?: ""
        val messageId = data["messageId"] ?: ""
        val callId = data["callId"] ?: ""
        val senderId = data["senderId"] ?: ""
        // The sender name comes from the data block first, then from the notification title, then
        // from a fixed label, so it is never empty.
        val senderName = data["senderName"] ?: notification?.title ?: "Pookie Chat"
        val senderPhoto = data["senderPhoto"] ?: ""
        val notifTitle = data["title"] ?: notification?.title ?: senderName
        // A chat counts as a group if the payload says "true" or if its id starts with "group_",
        // even when the flag is absent.
        val isGroup = data["isGroup"] == "true" || chatId.startsWith("group_")
        // Without an explicit groupName, a title such as "Team: hi" yields "Team", while a title
        // with no ": " yields an empty string.
        val groupName = data["groupName"] ?: (if (notifTitle.contains(": ")) notifTitle.substringBefore(": ") else "")
        val text = data["body"] ?: notification?.body ?: ""
        val mediaType = data["mediaType"] ?: "text"
        val callType = data["callType"] ?: "voice"

        // If the repository throws, the empty id turns off the self-sender check below.
        val myUid = try {
            DorvefenRepository(applicationContext).currentUserId
        } catch (_: Exception) {
            ""
        }
        // A payload is dropped only when both ids are known and equal; an unknown sender or user
        // lets it through.
        if (senderId.isNotEmpty() && myUid.isNotEmpty() && senderId == myUid) {
            Log.d(TAG, "Ignoring self-originated FCM payload ($type)")
            return
        }

        when (type) {
            "reaction" -> {
                // Reactions are only notified, never saved; the media type is forced to text and
                // no timestamp is passed.
                if (!NotificationHelper.isAppInForeground() && !NotificationHelper.shouldSuppressMessageNotification(chatId, senderId)) {
                    SoundHelper.playMessageReceivedSound(applicationContext)
                    NotificationHelper.showMessageNotification(
                        context = applicationContext,
                        chatId = chatId,
                        senderId = senderId,
                        senderName = senderName,
                        text = text,
                        mediaType = "text",
                        senderPhoto = senderPhoto,
                        messageId = messageId,
                        title = notifTitle
                    )
                }
            }
            "call" -> {
                // With createdAtMs missing or unparsable the value is 0 and the ring is never
                // treated as stale; a ring created 30,000 ms ago exceeds 25,000 and is dropped.
                val createdAtMs = data["createdAtMs"]?.toLongOrNull() ?: 0L
                val ageMs = if (createdAtMs > 0L) System.currentTimeMillis() - createdAtMs else 0L
                if (createdAtMs > 0L && ageMs > 25_000L) {
                    Log.d(TAG, "Dropping stale FCM call notification ($callId)")
                    return
                }
                // The relay connection and ring acknowledgement run in the background, and their
                // errors are swallowed, so the notification below is shown without waiting for
                // them.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val repo = DorvefenRepository(applicationContext)
                        repo.ensureRelayConnected()
                        repo.ackCallRing(chatId, callId, senderId)
                    } catch (_: Exception) {
                    }
                }
                NotificationHelper.showIncomingCallNotification(
                    context = applicationContext,
                    chatId = chatId,
                    callId = callId,
                    callerId = senderId,
                    callerName = senderName,
                    callerPhoto = senderPhoto,
                    callType = callType
                )
            }

            "call_rejected", "busy", "call_ended" -> {
                // The call notification is cancelled only when a callId is present, but call audio
                // is stopped in every case.
                if (callId.isNotEmpty()) {
                    NotificationHelper.cancelCallNotification(applicationContext, callId)
                }
                SoundHelper.stopCallAudio()
            }

            else -> {
                // A missing or unparsable timestamp falls back to the time of receipt, and that
                // value is used for both the saved message and the notification.
                val createdAtMs = data["createdAtMs"]?.toLongOrNull() ?: System.currentTimeMillis()
                if (chatId.isNotEmpty()) {
                    // The message is marked delivered only after it has been saved; if saving
                    // throws, the delivery mark is skipped.
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            val repo = DorvefenRepository(applicationContext)
                            repo.saveIncomingFcmMessage(
                                chatId = chatId,
                                messageId = messageId,
                                senderId = senderId,
                                senderName = senderName,
                                senderPhoto = senderPhoto,
                                text = text,
                                mediaType = mediaType,
                                createdAtMs = createdAtMs,
                                groupName = groupName,
                                isGroup = isGroup
                            )
                            repo.markMessageAsDelivered(chatId, messageId, senderId)
                        } catch (e: Exception) {
                        }
                    }
                }

                // The notification does not wait for the save coroutine, so it can appear before
                // the message is stored.
                if (!NotificationHelper.isAppInForeground() && !NotificationHelper.shouldSuppressMessageNotification(chatId, senderId)) {
                    SoundHelper.playMessageReceivedSound(applicationContext)
                    NotificationHelper.showMessageNotification(
                        context = applicationContext,
                        chatId = chatId,
                        senderId = senderId,
                        senderName = senderName,
                        text = text,
                        mediaType = mediaType,
                        senderPhoto = senderPhoto,
                        messageId = messageId,
                        createdAtMs = createdAtMs,
                        title = notifTitle
                    )
                }
            }
        }
    }
}
