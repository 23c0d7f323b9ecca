/*
 * Sets the remote video flag to true; nothing here clears it.
 */
package com.dorvefen.app.ui

import androidx.compose.runtime.MutableState

internal fun markRemoteVideoAvailable(hasRemoteVideo: MutableState<Boolean>) {
    hasRemoteVideo.value = true
}
