/*
 * Decodes base64 thumbnail text into a Bitmap through MediaHelper's cached decoder, passing 640.
 */
package com.dorvefen.app.ui

import android.graphics.Bitmap

import com.dorvefen.app.util.MediaHelper

suspend fun decodeThumbnail(thumbBase64: String): Bitmap? = MediaHelper.decodeBase64Cached(thumbBase64, 640)
