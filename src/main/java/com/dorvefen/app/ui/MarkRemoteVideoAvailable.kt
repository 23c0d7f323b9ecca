package com.dorvefen.app.ui

import androidx.compose.runtime.MutableState

/**
 * Only ever sets the flag to true; nothing here clears it.
 */
private fun markRemoteVideoAvailable(hasRemoteVideo: MutableState<Boolean>) {
    hasRemoteVideo.value = true
}
