/*
 * Turns a picked image into a scaled 256 preview bitmap plus its Base64 text, or returns null when
 * the image cannot be read.
 */
package com.dorvefen.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.dorvefen.app.util.MediaHelper

fun decodePhoto(
	context: Context,
	uri: Uri
): Pair<Bitmap, String>? {
	val rawBitmap = MediaHelper.uriToBitmap(context, uri) ?: return null
	val preview = scaleStickerBitmap(rawBitmap, 256)
	val base64 = MediaHelper.bitmapToBase64(preview, 256, 80)
	return preview to base64
}
