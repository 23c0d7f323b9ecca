// Stand-in for the credential types of Firebase Authentication (com.google.firebase.auth): plain
// values; a credential names the in-memory account it signs into (phone number or Google id token).
package com.google.firebase.auth

import android.app.Activity
import com.google.firebase.FirebaseException
import java.util.concurrent.TimeUnit

open class AuthCredential internal constructor(internal val accountKey: String, internal val isValid: Boolean)

/** In the stand-in the verification id is the phone number itself; any non-blank code passes. */
class PhoneAuthCredential internal constructor(phoneNumber: String, smsCode: String) :
    AuthCredential("phone:$phoneNumber", phoneNumber.isNotBlank() && smsCode.isNotBlank())

object GoogleAuthProvider {
    /**
     * The access token is dropped here, and only the id token picks the account, while the real
     * provider carries both tokens in the credential.
     */
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        AuthCredential("google:$idToken", !idToken.isNullOrBlank())
}

class PhoneAuthProvider private constructor() {
    class ForceResendingToken

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    companion object {
        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String): PhoneAuthCredential = PhoneAuthCredential(verificationId, smsCode)

        /** No SMS goes out: the code counts as sent at once, with the phone number as the verification id. */
        @JvmStatic
        fun verifyPhoneNumber(options: PhoneAuthOptions) {
            val callbacks = options.callbacks ?: return
            if (options.phoneNumber.isBlank()) callbacks.onVerificationFailed(
                FirebaseAuthInvalidCredentialsException("ERROR_INVALID_PHONE_NUMBER", "The format of the phone number provided is incorrect."))
            else callbacks.onCodeSent(options.phoneNumber, ForceResendingToken())
        }
    }
}

class PhoneAuthOptions private constructor(
    internal val phoneNumber: String,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks?
) {
    class Builder internal constructor() {
        private var phoneNumber = ""
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null
        fun setPhoneNumber(phoneNumber: String): Builder = apply { this.phoneNumber = phoneNumber.trim() }
        /**
         * Timeout and activity are ignored here, while the real options use them for automatic
         * code retrieval and for the reCAPTCHA flow.
         */
        fun setTimeout(timeout: Long, unit: TimeUnit): Builder = this
        fun setActivity(activity: Activity): Builder = this
        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks): Builder = apply { this.callbacks = callbacks }
        fun build(): PhoneAuthOptions = PhoneAuthOptions(phoneNumber, callbacks)
    }

    companion object {
        /**
         * The auth argument is ignored here, while the real builder ties the options to that
         * FirebaseAuth instance.
         */
        @JvmStatic
        fun newBuilder(auth: FirebaseAuth): Builder = Builder()
    }
}

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

open class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthInvalidUserException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthUserCollisionException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)
