// Stand-in for Firebase Authentication (com.google.firebase.auth): accounts live in memory for the
// process; every Task is already complete (Tasks.forResult / Tasks.forException).
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.MessageDigest
import java.security.SecureRandom

class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    displayName: String?,
) {
    @Volatile
    var displayName: String? = displayName
        private set

    /** Applies the request's display name to this account. */
    fun updateProfile(request: UserProfileChangeRequest): Task<Void?> {
        // The name is always replaced here, so a request that never called setDisplayName clears
        // it, while a real update leaves fields the request did not set unchanged.
        displayName = request.displayName
        return Tasks.forResult(null)
    }
}

class UserProfileChangeRequest private constructor(val displayName: String?) {
    class Builder {
        private var displayName: String? = null
        fun setDisplayName(name: String?) = apply { displayName = name }
        fun build() = UserProfileChangeRequest(displayName)
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuth private constructor() {
    private class Account(val user: FirebaseUser, val passwordHash: String)

    private val byEmail = HashMap<String, Account>()
    private val byCredentialKey = HashMap<String, FirebaseUser>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    @Synchronized
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val key = email.trim().lowercase()
        if (!EMAIL.matches(key)) return failed(FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted."))
        if (password.length < 6) return failed(FirebaseAuthInvalidCredentialsException("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]"))
        if (key in byEmail) return failed(FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."))
        val user = FirebaseUser(newUid(), email.trim(), null)
        byEmail[key] = Account(user, hash(user.uid, password))
        return signedIn(user)
    }

    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = byEmail[email.trim().lowercase()]
            ?: return failed(FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."))
        if (account.passwordHash != hash(account.user.uid, password)) {
            return failed(FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password."))
        }
        return signedIn(account.user)
    }

    /** Signs into the account of the credential's phone number or id token, made on first use. */
    @Synchronized
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        if (!credential.isValid) return failed(FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed."))
        val user = byCredentialKey.getOrPut(credential.accountKey) { FirebaseUser(newUid(), null, null) }
        return signedIn(user)
    }

    fun signOut() {
        currentUser = null
    }

    /** No mail leaves this host: a known email succeeds, an unknown one fails as in Firebase. */
    @Synchronized
    fun sendPasswordResetEmail(email: String): Task<Void?> =
        if (email.trim().lowercase() in byEmail) Tasks.forResult(null)
        else Tasks.forException(FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."))

    /**
     * Only currentUser changes on sign-in; this stub has no auth state listeners, while the real
     * FirebaseAuth notifies those added with addAuthStateListener.
     */
    private fun signedIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    private fun failed(e: Exception): Task<AuthResult> = Tasks.forException(e)

    companion object {
        private val instance = FirebaseAuth()
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private const val UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private val random = SecureRandom()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance

        private fun newUid(): String = String(CharArray(28) { UID_CHARS[random.nextInt(UID_CHARS.length)] })

        private fun hash(uid: String, password: String): String =
            MessageDigest.getInstance("SHA-256").digest("$uid:$password".toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
