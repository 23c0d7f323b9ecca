/*
 * Posts a sticker as a text status, emoji line above name, then confirms with a toast and closes
 * the sheet.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.DorvefenSticker

internal suspend fun postStickerToStatus(
    repository: DorvefenRepository,
    sticker: DorvefenSticker,
    context: Context,
    showStickerAvatarSheetForStatus: MutableState<Boolean>
) {
    repository.postStatus(
        text = sticker.emoji + "\n" + sticker.name,
        caption = sticker.name,
        bgColor = "#075E54",
        mediaType = "text"
    )
    // Reached only when postStatus returns normally, so a failure leaves the sheet open.
    Toast.makeText(context, "Sticker posted to your Status!", Toast.LENGTH_SHORT).show()
    showStickerAvatarSheetForStatus.value = false
}
