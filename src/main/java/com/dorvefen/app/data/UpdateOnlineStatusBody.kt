/*
 * Merges the online flag and last-seen timestamp into the user's document, leaving other fields
 * untouched, and suspends until Firestore completes.
 */
package com.dorvefen.app.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

internal suspend fun DorvefenRepository.updateOnlineStatusBody(uid: String, isOnline: Boolean, nowTs: Timestamp) =
    firestore.collection("users").document(uid)
        .set(mapOf("isOnline" to isOnline, "lastSeen" to nowTs), SetOptions.merge())
        .await()
