/*
 * Marks one message as delivered to the current user in a single update, storing the time both as
 * a Timestamp and as milliseconds for that user.
 */
package com.dorvefen.app.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import kotlinx.coroutines.tasks.await

internal suspend fun DorvefenRepository.markMessageDelivered(
    msgRef: DocumentReference,
    nowTs: Timestamp,
    myUid: String,
    nowDelMs: Long,
): Void? {
    // The dotted key writes only this user's entry in deliveredTimestamps, and arrayUnion keeps
    // deliveredTo free of duplicate uids.
    return msgRef.update(
        mapOf(
            "status" to "delivered",
            "deliveredAt" to nowTs,
            "deliveredTo" to FieldValue.arrayUnion(myUid),
            "deliveredTimestamps.$myUid" to nowDelMs,
        ),
    ).await()
}
