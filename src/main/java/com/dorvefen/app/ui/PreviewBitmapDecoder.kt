/*
 * Decodes a custom sticker's base64 preview into a Bitmap through MediaHelper's cached decoder
 * with 180, ignoring the given scope.
 */
package com.dorvefen.app.ui

import android.graphics.Bitmap
import com.dorvefen.app.model.CustomSticker
import com.dorvefen.app.util.MediaHelper
import kotlinx.coroutines.CoroutineScope

internal class PreviewBitmapDecoder(
    private val sticker: CustomSticker
) : suspend (CoroutineScope) -> Bitmap? {
    override suspend fun invoke(scope: CoroutineScope): Bitmap? =
        MediaHelper.decodeBase64Cached(sticker.previewBase64, 180)
}
