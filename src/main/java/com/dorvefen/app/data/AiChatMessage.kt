package com.dorvefen.app.data

/**
 * A single message in a conversation between the user and the AI.
 * `isFromUser == true` means the user sent it; otherwise it came from the AI.
 */
data class AiChatMessage(
    val id: String,
    val isFromUser: Boolean,
    val text: String,
    val timestampMs: Long = System.currentTimeMillis()
)
