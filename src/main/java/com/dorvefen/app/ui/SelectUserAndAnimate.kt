/*
 * A click action that marks the user as selected for the card, then moves the map camera to them
 * in a coroutine.
 */
package com.dorvefen.app.ui

import androidx.compose.runtime.MutableState
import com.google.maps.android.compose.CameraPositionState
import com.dorvefen.app.model.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SelectUserAndAnimate(
    private val user: UserProfile,
    private val scope: CoroutineScope,
    private val selectedUserForCard: MutableState<UserProfile?>,
    private val cameraPositionState: CameraPositionState
) : Function0<Unit> {
    override fun invoke() {
        selectedUserForCard.value = user
        // invoke returns at once, and the animation runs in scope.
        scope.launch {
            animateToUserCamera(cameraPositionState, user)
        }
    }
}
