/*
 * One group member's identity and photo URL, with a millisecond timestamp.
 */
package com.dorvefen.app.ui.components

internal data class GroupMemberReceiptRow(
    val uid: String,
    val displayName: String,
    val username: String,
    val photoUrl: String,
    val timestampMs: Long,
)
