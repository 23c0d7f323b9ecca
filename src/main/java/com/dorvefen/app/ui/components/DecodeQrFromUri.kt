/*
 * Loads the image behind the URI as a bitmap and decodes a QR code from it, returning null when
 * loading fails.
 */
package com.dorvefen.app.ui.components

import android.content.Context
import android.net.Uri
import com.dorvefen.app.util.MediaHelper
import com.dorvefen.app.util.QrCodeHelper

internal fun decodeQrFromUri(context: Context, uri: Uri): String? {
    val bmp = MediaHelper.uriToBitmap(context, uri) ?: return null
    return QrCodeHelper.decodeQrFromBitmap(bmp)
}
