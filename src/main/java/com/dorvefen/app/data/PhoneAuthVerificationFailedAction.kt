/*
 * Passes a fixed error text unchanged to the failure callback.
 */
package com.dorvefen.app.data

class PhoneAuthVerificationFailedAction(
    private val onFailed: (String) -> Unit,
    private val errorText: String
) {
    operator fun invoke() { onFailed(errorText) }
}
