/*
 * Decodes a story's base64 image via MediaHelper, with the same 1280 argument used for cache
 * lookups.
 */
package com.dorvefen.app.ui

import android.graphics.Bitmap
import com.dorvefen.app.model.StatusStory
import com.dorvefen.app.util.MediaHelper

internal fun decodeStoryBitmap(story: StatusStory): Bitmap? {
    return MediaHelper.decodeBase64Cached(story.imageUrl, 1280)
}
