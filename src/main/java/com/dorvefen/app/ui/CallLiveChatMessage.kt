/*
 * Chat message record; every field defaults to empty or zero.
 */
package com.dorvefen.app.ui

data class CallLiveChatMessage(
    val id: String = "",
    val senderId: String = "",
    val senderName: String = "",
    val text: String = "",
    val createdAtMs: Long = 0L
)
