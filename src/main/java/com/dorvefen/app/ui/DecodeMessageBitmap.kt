/*
 * Decodes a message's base64 media into a bitmap through MediaHelper's cached decoder, with
 * maxDimension 1080.
 */
package com.dorvefen.app.ui

import com.dorvefen.app.model.Message
import com.dorvefen.app.util.MediaHelper

internal fun decodeMessageBitmap(message: Message): android.graphics.Bitmap? =
    MediaHelper.decodeBase64Cached(message.mediaUrl, maxDimension = 1080)
