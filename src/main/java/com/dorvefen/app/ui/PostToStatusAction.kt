/*
 * Wraps a sticker and a status callback as a no-argument action passing name, visual
 * representation and false.
 */
package com.dorvefen.app.ui

import com.dorvefen.app.model.DorvefenSticker

internal class PostToStatusAction(
    private val onPostToStatus: (String, String, Boolean) -> Unit,
    private val sticker: DorvefenSticker
) : () -> Unit {
    override fun invoke() {
        onPostToStatus(sticker.name, sticker.visualRepresentation, false)
    }
}
