/*
 * Handles the biometric prompt shown before the app lock is turned off, and passes false to the
 * supplied toggle only once verification succeeds.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import androidx.biometric.BiometricPrompt

class AppLockDisableCallback(
    private val persistToggle: (Boolean) -> Unit,
    private val context: Context
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        persistToggle(false)
    }
    /**
     * Every error code, whether the user cancelled or the sensor failed, shows this same toast and
     * leaves the lock setting untouched.
     */
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        Toast.makeText(context, "Verification cancelled", Toast.LENGTH_SHORT).show()
    }
}
