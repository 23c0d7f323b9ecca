/*
 * A no-argument callback that writes the captured post's author id into the shared
 * selected-creator state.
 */
package com.dorvefen.app.ui.insta

import androidx.compose.runtime.MutableState
import com.dorvefen.app.model.InstaPost

internal class OpenCreatorProfile(
    private val post: InstaPost,
    private val selectedCreatorUid: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        selectedCreatorUid.value = post.userId
    }
}
