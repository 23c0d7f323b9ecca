/*
 * Signs out through the repository, then marks the shared auth state as unauthenticated.
 */
package com.dorvefen.app

import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository

internal fun signOutAndClearAuth(
    repository: DorvefenRepository, isAuthenticated: MutableState<Boolean>
) {
    repository.signOut()
    isAuthenticated.value = false
}
