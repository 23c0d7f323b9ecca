/*
 * Private copy of PostToStatusAction: calls the callback with the sticker's name, visual
 * representation and false.
 */
package com.dorvefen.app.ui

import com.dorvefen.app.model.DorvefenSticker

private class PostToStatusAction2(
    private val onPostToStatus: (String, String, Boolean) -> Unit,
    private val sticker: DorvefenSticker
) : () -> Unit {
    override fun invoke() {
        onPostToStatus(sticker.name, sticker.visualRepresentation, false)
    }
}
