/*
 * Marks that the current user saw a call ring by adding their uid to the call document's
 * acknowledgement list.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

internal suspend fun DorvefenRepository.ackCallRingWrite(
    safeChatId: String,
    callId: String,
    myUid: String
) {
    // The merge keeps other call fields, and arrayUnion adds myUid only once, so repeated acks
    // create no duplicates.
    firestore.collection("chats").document(safeChatId)
        .collection("calls").document(callId)
        .set(
            mapOf(
                "ringAckedBy" to FieldValue.arrayUnion(myUid),
                "status" to "ringing"
            ),
            SetOptions.merge()
        )
        .await()
}
