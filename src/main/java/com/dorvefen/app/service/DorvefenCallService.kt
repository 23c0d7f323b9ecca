/*
 * Keeps a listener on the signed-in user's notification feed alive in a foreground service and
 * turns each incoming item into a call or message notification, sound, or cleanup. onCreate sets
 * up channels and a wake lock, promotes the service to the foreground, and then calls
 * initRepositoryAndListener. onStartCommand calls that method again, so it must be safe to repeat.
 * Incoming calls hold the wake lock, and call end events release it. onDestroy removes the
 * listener and releases the lock.
 */
package com.dorvefen.app.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.firestore.ListenerRegistration
import com.dorvefen.app.R
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.util.NotificationHelper
import com.dorvefen.app.util.SoundHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DorvefenCallService : Service() {

    private var repository: DorvefenRepository? = null
    private var notifListener: ListenerRegistration? = null
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "DorvefenCallService onCreate")
        NotificationHelper.createNotificationChannels(this)

        // Turning off reference counting means a single release frees the lock, however many
        // acquire calls earlier call notifications made.
        wakeLock = (getSystemService(Context.POWER_SERVICE) as? PowerManager)
            ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "Dorvefen:CallWakeLock")
            ?.apply { setReferenceCounted(false) }

        try {
            val notif = NotificationHelper.buildServiceNotification(this)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(SERVICE_NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(SERVICE_NOTIF_ID, notif)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error starting foreground service: ${e.message}")
            // If the helper's notification or the first startForeground throws, a minimal
            // notification on the same channel is tried. If that also fails, the service stops
            // itself and skips listener setup.
            try {
                val fallbackNotif = NotificationCompat.Builder(this, NotificationHelper.SERVICE_CHANNEL)
                    .setContentTitle("Pookie Chat Service")
                    .setContentText("Running in background")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .build()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(SERVICE_NOTIF_ID, fallbackNotif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                } else {
                    startForeground(SERVICE_NOTIF_ID, fallbackNotif)
                }
            } catch (e2: Exception) {
                Log.e(TAG, "Fallback startForeground failed: ${e2.message}")
                stopSelf()
                return
            }
        }

        try {
            initRepositoryAndListener()
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing listener in service: ${e.message}")
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        initRepositoryAndListener()
        // START_STICKY lets the system recreate the service after it is killed, and onStartCommand
        // then runs again.
        return START_STICKY
    }

    /**
     * Creates the repository only once and stops the service when nobody is signed in. It ensures
     * the relay connection on every start, but registers the listener only if none exists, so
     * repeated starts don't stack listeners.
     */
    private fun initRepositoryAndListener() {
        if (repository == null) repository = DorvefenRepository(applicationContext)
        val repo = repository ?: return
        if (!repo.isLoggedIn) { stopSelf(); return }
        repo.ensureRelayConnected()
        if (notifListener != null) return

        notifListener = repo.listenForUserNotifications("service") { notif ->
            Log.d(TAG, "Service received notification: type=${notif.type}, title=${notif.title}")
            when (notif.type) {
                "call" -> {
                    val activeUid = repo.currentUserId
                    // Skip calls started by the signed-in user
                    if (notif.senderId.isNotEmpty() && activeUid.isNotEmpty() && notif.senderId == activeUid) return@listenForUserNotifications
                    // The 30-second timeout releases the lock on its own if no end event arrives.
                    // Acquire failures are ignored.
                    try { wakeLock?.acquire(30_000L) } catch (_: Exception) {}
                    NotificationHelper.showIncomingCallNotification(applicationContext, notif.chatId, notif.callId, notif.senderId, notif.senderName, notif.senderPhoto, notif.callType)
                }
                "message" -> {
                    // Delivery is marked on the IO dispatcher in a scope not tied to the service,
                    // with errors swallowed. It happens even when the notification below is
                    // suppressed.
                    CoroutineScope(Dispatchers.IO).launch { try { repo.markMessageAsDelivered(notif.chatId, notif.messageId) } catch (_: Exception) {} }
                    // A sound and notification are shown only when the app is in the background
                    // and the helper does not suppress this chat and sender.
                    if (!NotificationHelper.isAppInForeground() && !NotificationHelper.shouldSuppressMessageNotification(notif.chatId, notif.senderId)) {
                        SoundHelper.playMessageReceivedSound(applicationContext)
                        NotificationHelper.showMessageNotification(applicationContext, notif.chatId, notif.senderId, notif.senderName, notif.body, senderPhoto = notif.senderPhoto, messageId = notif.messageId, createdAtMs = notif.createdAtMs, title = notif.title)
                    }
                }
                "reaction" -> {
                    // Reactions reuse the message notification path but are not marked as
                    // delivered.
                    if (!NotificationHelper.isAppInForeground() && !NotificationHelper.shouldSuppressMessageNotification(notif.chatId, notif.senderId)) {
                        SoundHelper.playMessageReceivedSound(applicationContext)
                        NotificationHelper.showMessageNotification(applicationContext, notif.chatId, notif.senderId, notif.senderName, notif.body, senderPhoto = notif.senderPhoto, messageId = notif.messageId, createdAtMs = notif.createdAtMs, title = notif.title)
                    }
                }
                "call_ended", "call_rejected", "busy" -> {
                    NotificationHelper.cancelCallNotification(applicationContext, notif.callId)
                    SoundHelper.stopCallAudio()
                    try { wakeLock?.let { if (it.isHeld) it.release() } } catch (_: Exception) {}
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "DorvefenCallService onDestroy")
        try {
            // Clearing the reference matters if init runs again on this instance.
            notifListener?.remove(); notifListener = null
            wakeLock?.let { if (it.isHeld) it.release() }
        } catch (_: Exception) {}
    }

    companion object {
        private const val TAG = "DorvefenCallService"
        private const val SERVICE_NOTIF_ID = 1001

        fun start(context: Context) {
            try {
                val intent = Intent(context, DorvefenCallService::class.java)
                // ContextCompat uses startForegroundService on newer platforms, which is why
                // onCreate must reach startForeground promptly.
                ContextCompat.startForegroundService(context, intent)
            } catch (e: Exception) {
                Log.e(TAG, "Error starting DorvefenCallService: ${e.message}")
            }
        }

        fun stop(context: Context) {
            try {
                val intent = Intent(context, DorvefenCallService::class.java)
                // Stopping triggers onDestroy, which detaches the listener. Failures are silently
                // ignored.
                context.stopService(intent)
            } catch (_: Exception) {}
        }
    }
}
