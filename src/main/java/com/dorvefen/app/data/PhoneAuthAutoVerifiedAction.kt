/*
 * Passes an already-verified credential to the success callback; it does no sign-in itself.
 */
package com.dorvefen.app.data

import com.google.firebase.auth.PhoneAuthCredential

class PhoneAuthAutoVerifiedAction(
    private val onAutoVerified: (PhoneAuthCredential) -> Unit,
    private val credential: PhoneAuthCredential,
) {
    operator fun invoke() { onAutoVerified(credential) }
}
