/*
 * Deletes one custom sticker by its id through the repository, then shows a brief toast.
 */
package com.dorvefen.app.ui

import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.CustomSticker

internal class RemoveCustomSticker(
    private val repository: DorvefenRepository,
    private val sticker: CustomSticker,
    private val context: android.content.Context,
) {
    suspend fun run() {
        repository.deleteCustomSticker(sticker.id)
        // Any exception from the delete skips this toast and reaches the caller.
        Toast.makeText(context, "Sticker removed", Toast.LENGTH_SHORT).show()
    }
}
