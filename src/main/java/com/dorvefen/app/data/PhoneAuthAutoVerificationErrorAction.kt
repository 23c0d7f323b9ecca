/*
 * Sends a held exception's message to the failure callback with a fixed prefix.
 */
package com.dorvefen.app.data

class PhoneAuthAutoVerificationErrorAction(
    private val onFailed: (String) -> Unit,
    private val e: Exception,
) {
    operator fun invoke() { onFailed("Auto-verification error: ${e.message}") }
}
