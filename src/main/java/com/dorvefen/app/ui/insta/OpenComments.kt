/*
 * A no-argument callback that stores its captured post in shared state, so Compose code reading
 * that state recomposes.
 */
package com.dorvefen.app.ui.insta

import androidx.compose.runtime.MutableState
import com.dorvefen.app.model.InstaPost

internal class OpenComments(
    private val post: InstaPost,
    private val selectedPostForComments: MutableState<InstaPost?>
) : Function0<Unit> {
    override fun invoke() {
        selectedPostForComments.value = post
    }
}
