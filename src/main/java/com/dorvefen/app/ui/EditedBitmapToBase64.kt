package com.dorvefen.app.ui

import android.graphics.Bitmap

import com.dorvefen.app.util.MediaHelper

/** Converts an edited image [editedBmp] to a compressed base64 string. */
internal suspend fun editedBitmapToBase64(editedBmp: Bitmap): String {
    // Every edited image is encoded with the same fixed arguments, 1280 and 88.
    return MediaHelper.bitmapToBase64(editedBmp, 1280, 88)
}
