/*
 * Marks the user online and records which phone device and session token hold the active phone
 * session. It writes these fields into users/finalUid as a merge, so fields not in the map keep
 * their stored values.
 */
package com.dorvefen.app.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

internal suspend fun claimPhoneSessionWrite(
    devId: String,
    devName: String,
    newSessToken: String,
    nowMs: Long,
    canonResolved: String,
    repository: DorvefenRepository,
    finalUid: String
): Void? {
    val upd = mutableMapOf<String, Any>(
        "isOnline" to true,
        "lastSeen" to Timestamp.now(),
        "activePhoneDeviceId" to devId,
        "activePhoneDeviceName" to devName,
        "activePhoneSessionToken" to newSessToken,
        "activePhoneUpdatedAtMs" to nowMs
    )
    // A blank canonResolved adds no key, so with the merge any stored canonicalEmail is left
    // unchanged.
    if (canonResolved.isNotBlank()) upd["canonicalEmail"] = canonResolved
    return repository.firestore.collection("users").document(finalUid)
        .set(upd, SetOptions.merge())
        .await()
}
