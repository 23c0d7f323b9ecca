/*
 * A no-argument callback that writes its fixed index, as given, into the shared viewing-story
 * index state.
 */
package com.dorvefen.app.ui.insta

import androidx.compose.runtime.MutableState

internal class SetStoryIndex(
    private val idx: Int,
    private val viewingStoryIndex: MutableState<Int>
) : Function0<Unit> {
    override fun invoke() {
        viewingStoryIndex.value = idx
    }
}
