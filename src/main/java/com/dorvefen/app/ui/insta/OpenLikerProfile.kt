/*
 * A no-argument callback that sets the activity-sheet flag to false, then stores the liker's uid
 * as the selected creator.
 */
package com.dorvefen.app.ui.insta

import androidx.compose.runtime.MutableState

internal class OpenLikerProfile(
    private val showActivitySheet: MutableState<Boolean>,
    private val selectedCreatorUid: MutableState<String?>,
    private val likerUid: String
) : Function0<Unit> {
    override fun invoke() {
        showActivitySheet.value = false
        selectedCreatorUid.value = likerUid
    }
}
