/*
 * Gives the callback the verification ID and resend token from a sent code, in that argument
 * order.
 */
package com.dorvefen.app.data

import com.google.firebase.auth.PhoneAuthProvider

class PhoneAuthCodeSentAction(
    private val onCodeSent: (String, PhoneAuthProvider.ForceResendingToken) -> Unit,
    private val verificationId: String,
    private val token: PhoneAuthProvider.ForceResendingToken
) {
    operator fun invoke() { onCodeSent(verificationId, token) }
}
