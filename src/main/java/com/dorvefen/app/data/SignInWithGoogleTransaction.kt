/*
 * Creates the records for a new Google sign-in inside one Firestore transaction. It reads the
 * canonical-email credential, aborts if that email still belongs to a live user, then writes the
 * new profile and a credential record, plus a second record under the exact email when that
 * differs. Because it is a transaction, the writes either all commit or none do.
 */
package com.dorvefen.app.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Transaction
import com.dorvefen.app.model.UserProfile

class SignInWithGoogleTransaction(
    private val canonCredRef: DocumentReference,
    private val deletedTombstoneUids: Set<String>,
    private val cleanEmail: String,
    private val canonEmail: String,
    private val defaultUsername: String,
    private val candidateNewUid: String,
    private val userDocRef: DocumentReference,
    private val newProfile: UserProfile,
    private val exactCredRef: DocumentReference
) : Transaction.Function<Void?> {
    @Throws(FirebaseFirestoreException::class)
    override fun apply(tx: Transaction): Void? {
        // Firestore transactions need every read before any write, so this read comes first.
        val existingCanon = tx.get(canonCredRef)
        val existingLinkedUid = existingCanon.getString("userId")?.trim().orEmpty()
        // A credential with a blank userId, or one owned by a tombstoned uid, counts as free to
        // reclaim. Otherwise this throw aborts the transaction.
        if (existingCanon.exists() && existingLinkedUid.isNotEmpty() && !deletedTombstoneUids.contains(existingLinkedUid)) {
            throw IllegalStateException("DUPLICATE_EMAIL_RACE")
        }
        val gCred = mapOf(
            "email" to cleanEmail,
            "canonicalEmail" to canonEmail,
            "username" to defaultUsername,
            "userId" to candidateNewUid,
            "authProvider" to "google",
            "createdAt" to Timestamp.now()
        )
        tx.set(userDocRef, newProfile)
        tx.set(canonCredRef, gCred, SetOptions.merge())
        // A second record is written only when the cleaned email differs from its canonical form.
        if (cleanEmail != canonEmail) {
            tx.set(exactCredRef, gCred, SetOptions.merge())
        }
        return null
    }
}
