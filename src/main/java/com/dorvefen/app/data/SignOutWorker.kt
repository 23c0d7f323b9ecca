/*
 * Clears the signed-out user's session state in Firestore. It reads the user document with a
 * 2.5-second limit and stops if another phone now holds the session. Otherwise it marks any linked
 * desktop session unlinked, then blanks the phone and desktop fields and sets the user offline.
 * Exceptions are swallowed, so sign-out proceeds whatever Firestore does.
 */
package com.dorvefen.app.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await

class SignOutWorker(
    private val myDevId: String,
    private val mySessToken: String,
    private val repository: DorvefenRepository,
    private val prevUid: String
) {
    suspend fun run() {
        try {
            // On timeout snap is null, so every remote value is empty, the ownership check passes,
            // and the clearing writes still run.
            val snap = withTimeoutOrNull(2500L) { SignOutSnapshotFetch(repository, prevUid)() }
            val remoteDev = snap?.getString("activePhoneDeviceId").orEmpty()
            val remoteTok = snap?.getString("activePhoneSessionToken").orEmpty()
            val remoteDesk = snap?.getString("activeDesktopSessionId").orEmpty().trim()
            // Another device owns the phone session now; leave its state alone
            if (remoteDev.isNotEmpty() && remoteDev != myDevId && (mySessToken.isEmpty() || remoteTok != mySessToken)) return
            val nowMs = System.currentTimeMillis()
            if (remoteDesk.isNotEmpty()) {
                try {
                    // This has its own catch, so a failed desktop update still falls through to
                    // clearing the user document.
                    repository.firestore.collection("desktop_link_sessions").document(remoteDesk).set(mapOf("status" to "unlinked", "lastActiveMs" to nowMs), SetOptions.merge()).await()
                } catch (_: Exception) {}
            }
            // Merge leaves the user's other profile fields untouched while resetting these session
            // fields.
            repository.firestore.collection("users").document(prevUid).set(mapOf("activePhoneDeviceId" to "", "activePhoneDeviceName" to "", "activePhoneSessionToken" to "", "activeDesktopSessionId" to "", "activeDesktopName" to "", "activeDesktopUpdatedAtMs" to 0L, "isOnline" to false, "lastSeen" to Timestamp.now()), SetOptions.merge()).await()
        } catch (_: Exception) {}
    }
}
