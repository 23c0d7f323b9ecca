package com.dorvefen.app.data

/** A queued operation awaiting sync. */
data class PendingSyncOp(
    val id: Long,
    val opType: String,
    val targetId: String,
    val payloadJson: String,
    val createdAtMs: Long,
    val attempts: Int
)
