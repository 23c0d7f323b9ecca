package com.dorvefen.app.ui

import android.graphics.Bitmap
import com.dorvefen.app.util.MediaHelper

/**
 * The cap here is lower than for captured photos: 1080 versus 1440.
 */
internal fun decodeCustomWallpaper(activeWallpaperImage: String): Bitmap? {
    // Cached decode of the base64 wallpaper image
    return MediaHelper.decodeBase64Cached(activeWallpaperImage, maxDimension = 1080)
}
