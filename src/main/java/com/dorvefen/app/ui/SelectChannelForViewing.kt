/*
 * Callback object that, when invoked, writes its fixed channel into the shared selection state.
 */
package com.dorvefen.app.ui

import androidx.compose.runtime.MutableState

import com.dorvefen.app.model.Channel

class SelectChannelForViewing(private val channel: Channel, private val state: MutableState<Channel?>) : Function0<Unit> {
    override fun invoke() {
        state.value = channel
    }

}
