/*
 * Handles the biometric prompt shown before the app lock is turned on, and passes true to the
 * supplied toggle only once verification succeeds.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import androidx.biometric.BiometricPrompt

class AppLockEnableCallback(
    private val persistToggle: (Boolean) -> Unit,
    private val context: Context
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        persistToggle(true)
    }
    /**
     * Any error code, including a lockout or a missing sensor, gets this one toast, and the toggle
     * is not called.
     */
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        Toast.makeText(context, "Fingerprint setup cancelled", Toast.LENGTH_SHORT).show()
    }
}
