/*
 * Handles the decline action from an incoming-call notification. It first runs the local
 * NotificationHelper and SoundHelper steps, which need no network. Only when both the chat id and
 * the call id are present does it also write the rejected status through the repository, on an IO
 * coroutine. goAsync keeps the broadcast open until that write ends.
 */
package com.dorvefen.app.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.util.NotificationHelper
import com.dorvefen.app.util.SoundHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles call actions (decline) dispatched from the incoming call notification.
 *
 * Decline → this receiver marks the call as rejected in the repository.
 */
class NotificationCallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        val action = intent.action ?: return
        // A missing extra becomes an empty string, so the local cleanup below still runs and only
        // the repository write is skipped.
        val chatId = intent.getStringExtra("extra_chat_id") ?: ""
        val callId = intent.getStringExtra("extra_call_id") ?: ""

        when (action) {
            "com.dorvefen.app.ACTION_DECLINE_CALL" -> {
                NotificationHelper.markCallHandled(callId)
                NotificationHelper.cancelCallNotification(context, callId)
                SoundHelper.stopCallAudio()
                if (chatId.isNotEmpty() && callId.isNotEmpty()) {
                    // Without goAsync the broadcast would count as finished once onReceive
                    // returns, and the write could be cut off.
                    val pendingResult = goAsync()
                    val appCtx = context.applicationContext
                    // Uses the application context because the coroutine outlives this call.
                    val repo = DorvefenRepository(appCtx)

                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            // Any failure is ignored, so the call keeps its previous status and
                            // nothing retries.
                            repo.updateCallStatus(chatId, callId, "rejected")
                        } catch (_: Exception) {
                        } finally {
                            // finish sits in finally so the pending broadcast is released even
                            // when the update throws.
                            try { pendingResult.finish() } catch (_: Exception) {}
                        }
                    }
                }
            }
        }
    }
}
