package com.dorvefen.app.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.dorvefen.app.MainActivity
import com.dorvefen.app.R
import com.dorvefen.app.receiver.NotificationCallReceiver
import com.dorvefen.app.receiver.NotificationReplyReceiver
import java.util.concurrent.ConcurrentHashMap

/**
 * Channels and notifications of the app: the background service, incoming calls (with a decline
 * action) and messages (with an inline reply).
 */
object NotificationHelper {
    const val SERVICE_CHANNEL = "dorvefen_service_channel"
    const val CALL_CHANNEL = "dorvefen_call_channel"
    const val MESSAGE_CHANNEL = "dorvefen_message_channel"
    private const val ONGOING_CALL_NOTIF_ID = 1002

    @Volatile private var appInForeground = false
    private val handledCallIds = ConcurrentHashMap.newKeySet<String>()
    // The chat the user has open; its messages need no notification.
    @Volatile var openChatId: String? = null

    fun createNotificationChannels(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(SERVICE_CHANNEL, "Background service", NotificationManager.IMPORTANCE_MIN))
        nm.createNotificationChannel(NotificationChannel(CALL_CHANNEL, "Calls", NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(NotificationChannel(MESSAGE_CHANNEL, "Messages", NotificationManager.IMPORTANCE_HIGH))
    }

    fun setAppInForeground(foreground: Boolean) { appInForeground = foreground }

    fun isAppInForeground(): Boolean = appInForeground

    fun buildServiceNotification(ctx: Context): Notification =
        NotificationCompat.Builder(ctx, SERVICE_CHANNEL)
            .setContentTitle("Pookie Chat")
            .setContentText("Listening for calls and messages")
            .setSmallIcon(R.drawable.ic_notification)
            .setOngoing(true)
            .setContentIntent(openAppIntent(ctx, null))
            .build()

    fun showIncomingCallNotification(
        context: Context, chatId: String, callId: String, callerId: String,
        callerName: String, callerPhoto: String, callType: String
    ) {
        if (callId in handledCallIds) return
        val decline = Intent(context, NotificationCallReceiver::class.java).apply {
            action = "com.dorvefen.app.ACTION_DECLINE_CALL"
            putExtra("extra_chat_id", chatId)
            putExtra("extra_call_id", callId)
        }
        val declinePi = PendingIntent.getBroadcast(
            context, callId.hashCode(), decline,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val kind = if (callType == "video") "video" else "voice"
        val n = NotificationCompat.Builder(context, CALL_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(callerName.ifBlank { "Pookie Chat" })
            .setContentText("Incoming $kind call")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(openAppIntent(context, chatId))
            .setFullScreenIntent(openAppIntent(context, chatId), true)
            .addAction(0, "Decline", declinePi)
            .setAutoCancel(true)
            .build()
        notify(context, callId.hashCode(), n)
    }

    fun showMessageNotification(
        context: Context, chatId: String, senderId: String, senderName: String, text: String,
        mediaType: String = "text", senderPhoto: String = "", messageId: String = "",
        createdAtMs: Long = System.currentTimeMillis(), title: String = ""
    ) {
        val notifId = chatId.hashCode()
        val reply = Intent(context, NotificationReplyReceiver::class.java).apply {
            putExtra("extra_chat_id", chatId)
            putExtra("extra_sender_id", senderId)
            putExtra("extra_notif_id", notifId)
        }
        val replyPi = PendingIntent.getBroadcast(
            context, notifId, reply,
            PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        )
        val replyAction = NotificationCompat.Action.Builder(0, "Reply", replyPi)
            .addRemoteInput(RemoteInput.Builder("key_text_reply").setLabel("Reply").build())
            .build()
        val body = if (mediaType == "text" || mediaType.isBlank()) text else text.ifBlank { "📎 $mediaType" }
        val n = NotificationCompat.Builder(context, MESSAGE_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title.ifBlank { senderName.ifBlank { "Pookie Chat" } })
            .setContentText(body)
            .setWhen(createdAtMs)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(openAppIntent(context, chatId, "senderId" to senderId, "senderName" to senderName,
                "messageId" to messageId, "body" to text, "mediaType" to mediaType, "createdAtMs" to createdAtMs.toString()))
            .addAction(replyAction)
            .setAutoCancel(true)
            .build()
        notify(context, notifId, n)
    }

    fun shouldSuppressMessageNotification(chatId: String, senderId: String): Boolean =
        appInForeground && openChatId == chatId

    fun cancelCallNotification(ctx: Context, callId: String) {
        try { NotificationManagerCompat.from(ctx).cancel(callId.hashCode()) } catch (_: Exception) {}
    }

    fun cancelOngoingCallNotification(ctx: Context) {
        try { NotificationManagerCompat.from(ctx).cancel(ONGOING_CALL_NOTIF_ID) } catch (_: Exception) {}
    }

    fun markCallHandled(callId: String) {
        if (callId.isNotEmpty()) handledCallIds.add(callId)
    }

    // The extras carry the keys of a push's data, as a tapped system-tray push hands them to MainActivity.
    private fun openAppIntent(ctx: Context, chatId: String?, vararg data: Pair<String, String>): PendingIntent {
        val intent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (chatId != null) putExtra("chatId", chatId)
            data.forEach { (k, v) -> putExtra(k, v) }
        }
        return PendingIntent.getActivity(
            ctx, chatId?.hashCode() ?: 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun notify(ctx: Context, id: Int, n: Notification) {
        // POST_NOTIFICATIONS may be denied; nothing is shown then.
        try { NotificationManagerCompat.from(ctx).notify(id, n) } catch (_: SecurityException) {}
    }
}
