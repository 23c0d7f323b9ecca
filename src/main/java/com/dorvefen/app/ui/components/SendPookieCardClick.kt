/*
 * A click handler for one chat row: it marks that chat as the one being sent to, then starts
 * sending the card in the given coroutine scope.
 */
package com.dorvefen.app.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SendPookieCardClick(
    private val cid: String,
    private val scope: CoroutineScope,
    private val sendingChatId: MutableState<String?>,
    private val repository: DorvefenRepository,
    private val myUid: String,
    private val card: PookieCardData,
    private val context: Context,
    private val label: String,
    private val onChatSelected: (Chat) -> Unit,
    private val chat: Chat
) : () -> Unit {
    override fun invoke() {
        // Set before the launch so the UI shows the pending chat at once; sendPookieCardToChat
        // sets it back to null when the send finishes.
        sendingChatId.value = cid
        scope.launch {
            sendPookieCardToChat(
                repository, myUid, cid, card, context, label, onChatSelected, chat, sendingChatId
            )
        }
    }
}
