/*
 * Handles an inline text reply typed into a message notification. It reads the trimmed text from
 * RemoteInput and stops on an empty reply, a missing chat id or no signed-in user. It then plays
 * the sent sound and dismisses the notification. Finally it sends the text under the user's
 * display name on an IO coroutine, with goAsync holding the broadcast open until the send ends.
 */
package com.dorvefen.app.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.util.SoundHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NotificationReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        val remoteInput = RemoteInput.getResultsFromIntent(intent) ?: return
        val reply = remoteInput.getCharSequence("key_text_reply")?.toString()?.trim() ?: ""
        if (reply.isEmpty()) return

        val chatId = intent.getStringExtra("extra_chat_id") ?: return
        // Zero means no id was passed, so no notification is cancelled.
        val notifId = intent.getIntExtra("extra_notif_id", 0)

        val repo = DorvefenRepository(context)
        val myUid = repo.currentUserId
        if (myUid.isEmpty()) return

        SoundHelper.playMessageSentSound(context)
        if (notifId != 0) {
            try { NotificationManagerCompat.from(context).cancel(notifId) } catch (_: Exception) {}
        }

        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val myProfile = repo.getUserProfile(myUid)
                // A missing profile or an empty name both send under the fallback name.
                val myName = myProfile?.displayName?.takeIf { it.isNotEmpty() } ?: "User"
                repo.sendMessage(chatId, reply, myName, "text")
            } catch (_: Exception) {
            } finally {
                try { pendingResult.finish() } catch (_: Exception) {}
            }
        }
    }
}
