package com.dorvefen.app

import android.content.Intent
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.util.ParsedQrResult
import com.dorvefen.app.util.QrCodeHelper

/**
 * MainActivity's intent: a tapped notification or push (its data keys as extras) opens its chat; a
 * group link opens the group's chat.
 */
internal suspend fun openEntryIntent(repository: DorvefenRepository, intent: Intent, selectedChat: MutableState<Chat?>) {
    val chatId = intent.getStringExtra("chatId").orEmpty()
    if (chatId.isNotEmpty()) {
        handleIncomingFcm(
            intent.getStringExtra("senderId").orEmpty(), intent.getStringExtra("messageId").orEmpty(),
            intent.getStringExtra("body").orEmpty(), repository, chatId, intent.getStringExtra("senderName").orEmpty(),
            intent.getStringExtra("mediaType") ?: "text", intent.getStringExtra("createdAtMs")?.toLongOrNull() ?: 0L, selectedChat
        )
        return
    }
    val link = QrCodeHelper.parseAnyQrOrLinkPayload(intent.dataString ?: return)
    if (link is ParsedQrResult.Group) loadDeepLinkChat(repository, link.chatIdOrCode, selectedChat)
}
