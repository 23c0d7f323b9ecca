/*
 * Handles a tap on one post by writing exactly one of two states: reels and posts with a non-blank
 * videoUrl set currentTab to 3, while all others become selectedPostForDetail.
 */
package com.dorvefen.app.ui.insta

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.dorvefen.app.model.InstaPost

class ItemClickAction(
    private val item: InstaPost,
    private val currentTab: MutableIntState,
    private val selectedPostForDetail: MutableState<InstaPost?>,
) : () -> Unit {
    override fun invoke() {
        if (item.postType == "reel" || item.videoUrl.isNotBlank()) {
            currentTab.intValue = 3
        } else {
            selectedPostForDetail.value = item
        }
    }
}
