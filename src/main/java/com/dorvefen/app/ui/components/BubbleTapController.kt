/*
 * Passes a tap position to the handler that is currently set; while no handler is set, a tap does
 * nothing.
 */
package com.dorvefen.app.ui.components

import androidx.compose.ui.geometry.Offset

/** Imperative tap handle for bubbles. */
class BubbleTapController internal constructor() {
    /**
     * Replaced or cleared through setOnTapHandler.
     */
    internal var onTapHandler: ((Offset) -> Unit)? = null

    @JvmName("assignOnTapHandler")
    internal fun setOnTapHandler(handler: ((Offset) -> Unit)?) { onTapHandler = handler }

    fun dispatchTap(position: Offset) {
        onTapHandler?.invoke(position)
    }
}
