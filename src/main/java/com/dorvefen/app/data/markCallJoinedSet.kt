/*
 * Records the current user as joined to a call and sets the call's status to connected, in one
 * merged write under the chat's calls subcollection.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

internal suspend fun DorvefenRepository.markCallJoinedSet(
    safeChatId: String,
    callId: String,
    myUid: String,
): Void? =
    firestore.collection("chats").document(safeChatId).collection("calls")
        .document(callId)
        .set(
            mapOf(
                "joinedIds" to FieldValue.arrayUnion(myUid),
                "ringAckedBy" to FieldValue.arrayUnion(myUid),
                "status" to "connected",
            ),
            SetOptions.merge(),
        ).await()
