package com.dorvefen.app

import com.dorvefen.app.model.UserProfile

/** The call the app is showing: its chat, the other side and "voice" or "video"; an answered call carries its id, a group call the members it rings. */
data class ActiveCallState(
    val chatId: String,
    val targetUser: UserProfile,
    val callType: String,
    val callId: String = "",
    val isIncoming: Boolean = false,
    val ringIds: List<String> = emptyList()
)
