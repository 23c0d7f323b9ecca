/*
 * Signs in with an auto-verified phone credential, then reports the outcome to one of two
 * callbacks, switching to the main dispatcher before calling either.
 */
package com.dorvefen.app.data

import com.google.firebase.auth.PhoneAuthCredential
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

class PhoneAuthAutoVerificationAction(
    private val repository: DorvefenRepository,
    private val credential: PhoneAuthCredential,
    private val onAutoVerified: (PhoneAuthCredential) -> Unit,
    private val onFailed: (String) -> Unit
) {
    suspend operator fun invoke() {
        try {
            // Suspends until the sign-in task finishes; a failed task throws here, so the success
            // callback runs only after sign-in succeeded.
            repository.auth.signInWithCredential(credential).await()
            withContext(Dispatchers.Main) { onAutoVerified(credential) }
        } catch (e: Exception) {
            // A null exception message yields the text "Auto-verification error: null".
            withContext(Dispatchers.Main) { onFailed("Auto-verification error: ${e.message}") }
        }
    }
}
