package com.dorvefen.app.ui.components

import android.graphics.Bitmap
import com.dorvefen.app.util.MediaHelper

/** Encodes the edited group photo bitmap as a profile Base64 string. */
class ProfileBase64Encoder(
    private val editedBmp: Bitmap,
) {
    /**
     * Suspending, so callers must run it inside a coroutine.
     */
    suspend fun invoke(): String = MediaHelper.bitmapToProfileBase64(editedBmp)

}
