/*
 * Turns each tap on the modified element into a click callback for one fixed user.
 */
package com.dorvefen.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.dorvefen.app.model.UserProfile

/**
 * Stays suspended while pointer input is active.
 */
suspend fun PointerInputScope.pookieMapRadarFallbackTap(onUserClick: (UserProfile) -> Unit, user: UserProfile) = detectTapGestures { onUserClick(user) }
