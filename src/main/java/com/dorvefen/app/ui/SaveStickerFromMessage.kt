/*
 * Stores the target message as a custom sticker through the repository, then shows a confirmation
 * toast.
 */
package com.dorvefen.app.ui

import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Message

internal class SaveStickerFromMessage(
    private val repository: DorvefenRepository,
    private val target: Message,
    private val context: android.content.Context,
) {
    suspend fun run() {
        repository.saveCustomStickerFromMessage(target)
        // Shown only after the save returns, since errors propagate uncaught.
        Toast.makeText(context, "Added to My Stickers!", Toast.LENGTH_SHORT).show()
    }
}
