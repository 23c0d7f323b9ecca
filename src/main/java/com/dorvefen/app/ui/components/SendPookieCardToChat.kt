/*
 * Sends a card to one chat as a "pookie_card" message, taking the sender name from a cached or
 * freshly fetched profile. It then clears the sending marker and either shows a success toast and
 * selects the chat or shows a failure toast.
 */
package com.dorvefen.app.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat

internal suspend fun sendPookieCardToChat(
    repository: DorvefenRepository,
    myUid: String,
    targetChatId: String,
    card: PookieCardData,
    context: Context,
    label: String,
    onChatSelected: (Chat) -> Unit,
    chat: Chat,
    sendingChatId: MutableState<String?>
) {
    val myProfile = repository.getFastCachedProfile(myUid) ?: repository.getUserProfile(myUid)
    // Falls back to "Me" when no profile is found or its display name is blank.
    val senderName = myProfile?.displayName?.takeIf { it.isNotBlank() } ?: "Me"
    val tierLabel = PookieCardTier.fromKey(card.cardType).label
    val title = "${card.displayName}'s $tierLabel Pookie Card"
    val profileUrl = card.resolvedQrUrl()
    // The card's JSON goes in the message's thumbnailUrl slot, next to the QR link passed as the
    // URL argument.
    val extras = card.toJson(true)
    val sent = repository.sendMessage(
        targetChatId,
        title,
        senderName,
        "pookie_card",
        profileUrl,
        thumbnailUrl = extras
    )
    sendingChatId.value = null
    if (sent) {
        android.widget.Toast.makeText(context, "Pookie Card sent to $label!", android.widget.Toast.LENGTH_SHORT).show()
        onChatSelected(chat)
    } else {
        android.widget.Toast.makeText(context, "Could not send Pookie Card", android.widget.Toast.LENGTH_SHORT).show()
    }
}
