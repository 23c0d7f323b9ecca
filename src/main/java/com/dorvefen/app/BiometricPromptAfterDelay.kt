/*
 * Waits 150 ms, then invokes the prompt trigger, but only when the lock should show.
 */
package com.dorvefen.app

import kotlinx.coroutines.delay

suspend fun triggerBiometricPromptAfterDelay(
    shouldShowBiometricLock: Boolean,
    triggerBiometricPrompt: () -> Unit
) {
    if (shouldShowBiometricLock) {
        delay(150)
        triggerBiometricPrompt()
    }
}
