/*
 * Registers an email/password account inside a Firestore transaction. It reads the
 * canonical-email, exact-email and username credential documents and rejects the signup if any
 * exists. Otherwise it writes the same credential data to each one and stores the user profile,
 * and all of these writes commit together.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Transaction
import com.dorvefen.app.model.UserProfile

class RegisterWithEmailPasswordTransaction(
    private val canonCredRef: DocumentReference,
    private val cleanEmail: String,
    private val canonEmail: String,
    private val exactCredRef: DocumentReference,
    private val unameCredRef: DocumentReference,
    private val cleanUsername: String,
    private val credData: Map<String, Comparable<*>>,
    private val userDocRef: DocumentReference,
    private val profile: UserProfile
) : Transaction.Function<Void> {
    override fun apply(tx: Transaction): Void? {
        // All reads come before any write, as Firestore transactions require; if a read document
        // changes concurrently, Firestore may run apply again.
        val cSnap = tx.get(canonCredRef)
        // The exact-email credential is only separate when it differs from the canonical form
        val eSnap = if (cleanEmail != canonEmail) tx.get(exactCredRef) else null
        val uSnap = tx.get(unameCredRef)

        // The email check comes first, so when both the email and the username are taken, the
        // caller sees only the email message.
        if (cSnap.exists() || (eSnap != null && eSnap.exists())) {
            throw IllegalArgumentException("Only 1 account is allowed per Gmail/email! Please Log In or tap 'Continue with Google'.")
        }
        if (uSnap.exists()) {
            throw IllegalArgumentException("Username '@$cleanUsername' is already taken. Please choose another.")
        }

        tx.set(canonCredRef, credData)
        if (cleanEmail != canonEmail) {
            tx.set(exactCredRef, credData)
        }
        tx.set(unameCredRef, credData)
        tx.set(userDocRef, profile)
        return null
    }
}
