/*
 * Handles the intent that opened the main screen. The chatId extra is checked first, so an intent
 * carrying both a chatId and a data URI always opens the chat and never reaches the link parser.
 * Push extras are passed one by one to the push handler, and anything else is treated as a scanned
 * code.
 */
package com.dorvefen.app

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.util.QrCodeHelper

/**
 * MainActivity's intent: a tapped notification or push (its data keys as extras) opens its chat; a
 * link goes where the same code goes when scanned.
 */
internal suspend fun openEntryIntent(
    repository: DorvefenRepository, intent: Intent, context: Context, selectedChat: MutableState<Chat?>, scannedUserProfile: MutableState<UserProfile?>,
    showCommunitiesOverlay: MutableState<Boolean>, showLinkedDevicesSheet: MutableState<Boolean>
) {
    // A missing extra and an empty one both become "", so either case falls through to the link
    // path below.
    val chatId = intent.getStringExtra("chatId").orEmpty()
    if (chatId.isNotEmpty()) {
        // A missing mediaType becomes "text", and a missing or non-numeric createdAtMs becomes 0.
        handleIncomingFcm(
            intent.getStringExtra("senderId").orEmpty(), intent.getStringExtra("messageId").orEmpty(),
            intent.getStringExtra("body").orEmpty(), repository, chatId, intent.getStringExtra("senderName").orEmpty(),
            intent.getStringExtra("mediaType") ?: "text", intent.getStringExtra("createdAtMs")?.toLongOrNull() ?: 0L, selectedChat
        )
        // Once a chat id is present, the intent's data string is never read.
        return
    }
    // With no data string, or one the parser does not recognise, the call ends with nothing
    // opened.
    val link = QrCodeHelper.parseAnyQrOrLinkPayload(intent.dataString ?: return) ?: return
    // The sixth argument is a new state that nothing else holds, so whatever the scan handler
    // writes there is not seen by the caller.
    handleQrResult(link, repository, context, scannedUserProfile, selectedChat, mutableStateOf(null), showCommunitiesOverlay, showLinkedDevicesSheet)
}
