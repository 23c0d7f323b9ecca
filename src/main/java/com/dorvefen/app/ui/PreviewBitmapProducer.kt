/*
 * Fills a Compose produceState value with a custom sticker's preview bitmap. A blank preview
 * string gives null. Otherwise a bitmap already in MediaHelper's cache is used, and only on a miss
 * does PreviewBitmapDecoder run on Dispatchers.Default.
 */
package com.dorvefen.app.ui

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import com.dorvefen.app.model.CustomSticker
import com.dorvefen.app.util.MediaHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PreviewBitmapProducer(
    private val sticker: CustomSticker
) : suspend (ProduceStateScope<Bitmap?>) -> Unit {
    override suspend fun invoke(produceStateScope: ProduceStateScope<Bitmap?>) {
        // Use the cached preview if present, otherwise decode it off the main thread
        val cachedBitmap = if (sticker.previewBase64.isBlank()) {
            null
        } else {
            MediaHelper.getCachedBitmap(sticker.previewBase64, 180)
                ?: withContext(Dispatchers.Default, PreviewBitmapDecoder(sticker))
        }
        // Assigned once, after the lookup or decode returns, so the state keeps its earlier value
        // until then.
        produceStateScope.value = cachedBitmap
    }
}
