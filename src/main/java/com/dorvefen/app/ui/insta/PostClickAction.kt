package com.dorvefen.app.ui.insta

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.dorvefen.app.model.InstaPost

/**
 * The video check wins: any post with a non-blank videoUrl never opens detail, whatever its
 * postType.
 */
class PostClickAction(
    private val post: InstaPost,
    private val currentTab: MutableIntState,
    private val selectedPostForDetail: MutableState<InstaPost?>,
) : () -> Unit {
    override fun invoke() {
        // Reels and video posts switch to the reels tab; other posts open the detail view
        if (post.postType == "reel" || post.videoUrl.isNotBlank()) {
            currentTab.intValue = 3
        } else {
            selectedPostForDetail.value = post
        }
    }
}
