package com.dorvefen.app.data

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Registration identity-reuse preflight: three concurrent lookups — username claim,
 * canonical-email claim, canonical-email user scan — any of which proves the identity
 * is already taken. When both canonical lookups were answered by the server, an
 * exact-case email lookup is run as well; on a cache-served answer it is skipped.
 */
internal suspend fun checkRegistrationAvailability(
    repository: DorvefenRepository, cleanUsername: String, cleanEmail: String,
    canonEmail: String, canonDocKey: String
) = coroutineScope {
    // The three identity-reuse lookups are independent; run them concurrently (a
    // signup is blocked on the slowest read, not the sum).
    val uCheck = async {
        // Username claim: `user_credentials/uname_<username>`.
        repository.fetchAuthDocument(repository.firestore.collection("user_credentials").document("uname_$cleanUsername"), 3500L, false)
    }
    val emCheck = async {
        // Canonical-email claim, stored in the same `user_credentials` collection.
        repository.fetchAuthDocument(repository.firestore.collection("user_credentials").document(canonDocKey), 3500L, false)
    }
    val byCanonCheck = async {
        repository.fetchAuthQuery(
            repository.firestore.collection("users").whereEqualTo("canonicalEmail", canonEmail).limit(1),
            3500L,
            false
        )
    }
    // Username is awaited first, so when both username and email are taken, the username error is
    // the one thrown.
    val uTaken = (uCheck.await().value?.exists() == true)
    if (uTaken) {
        // Throwing inside coroutineScope cancels the email lookups still running.
        throw IllegalArgumentException("Username '@$cleanUsername' is already taken. Please choose another.")
    }
    val credSnap = emCheck.await()
    // A null value counts as not taken. When the claim document exists, the scan is not awaited
    // here.
    val emailTaken = credSnap.value?.exists() == true || byCanonCheck.await().value?.isEmpty == false
    if (emailTaken) {
        throw IllegalArgumentException("Only 1 account is allowed per Gmail/email! Please Log In or tap 'Continue with Google'.")
    }
    // Fallback for docs keyed only by the exact email. Runs only when both canonical
    // lookups were answered by the server and the exact email differs from the
    // canonical one.
    if (credSnap.fromServer && byCanonCheck.await().fromServer && cleanEmail != canonEmail) {
        val legacySnap = repository.fetchAuthQuery(
            repository.firestore.collection("users").whereEqualTo("email", cleanEmail).limit(1),
            3000L,
            false,
            false
        )
        // A lookup with no value counts as no match, so registration proceeds.
        if (legacySnap.value?.isEmpty == false) {
            throw IllegalArgumentException("This email is already registered. Please Log In or tap 'Continue with Google'.")
        }
    }
}
