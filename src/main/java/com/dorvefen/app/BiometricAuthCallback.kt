/*
 * Maps biometric prompt outcomes onto three Compose states owned by the caller. Success and error
 * both mark the prompt as hidden, and only success unlocks the app. An error stores the system
 * message as text.
 */
package com.dorvefen.app

import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.MutableState

class BiometricAuthCallback(
    private val isBiometricPromptShowingState: MutableState<Boolean>,
    private val biometricPromptErrorState: MutableState<String?>,
    private val isAppUnlockedState: MutableState<Boolean>
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        isBiometricPromptShowingState.value = false
        biometricPromptErrorState.value = null
        isAppUnlockedState.value = true
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        isBiometricPromptShowingState.value = false
        biometricPromptErrorState.value = errString.toString()
    }

    override fun onAuthenticationFailed() {
        // The showing flag is left as it is because the prompt stays open for another attempt
        // after a non-matching finger.
        biometricPromptErrorState.value = "Fingerprint not recognized. Try again."
    }
}
