// Stand-in for the credential types of Firebase Authentication (com.google.firebase.auth): plain
// values; a credential names the in-memory account it signs into (phone number or Google id token).
package com.google.firebase.auth

import com.google.firebase.FirebaseException

open class AuthCredential internal constructor(internal val accountKey: String, internal val isValid: Boolean)

/** In the stand-in the verification id is the phone number itself; any non-blank code passes. */
class PhoneAuthCredential internal constructor(phoneNumber: String, smsCode: String) :
    AuthCredential("phone:$phoneNumber", phoneNumber.isNotBlank() && smsCode.isNotBlank())

object GoogleAuthProvider {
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
    }
}

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

open class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthInvalidUserException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthUserCollisionException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)
