package com.dorvefen.app.ui

import android.graphics.Bitmap

import com.dorvefen.app.util.MediaHelper

/** Decodes the sticker's active asset into a bitmap capped at 256 px. */
suspend fun decodeStickerBitmap(activeBase64: String?): Bitmap? = MediaHelper.decodeBase64Cached(activeBase64!!, 256)
