/*
 * Passes the token to updateFcmToken, suspending until that repository call finishes.
 */
package com.dorvefen.app.data

internal suspend fun DorvefenRepository.registerFcmToken(token: String) {
    updateFcmToken(token)
}
