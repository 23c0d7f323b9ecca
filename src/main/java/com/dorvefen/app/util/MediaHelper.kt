package com.dorvefen.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File

/** Bitmap decoding and Base64 encoding of the app's photos. */
object MediaHelper {

    /** Decodes [file] with its longer side brought down to about [maxDimension]; null when it is not an image. */
    fun decodeSampledBitmap(file: File, maxDimension: Int): Bitmap? {
        if (!file.exists() || file.length() == 0L) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        val opts = BitmapFactory.Options().apply { inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxDimension) }
        return try { BitmapFactory.decodeFile(file.path, opts)?.let { scaleDown(it, maxDimension) } } catch (_: Exception) { null }
    }

    /** Reads the image behind [uri], its longer side at most 1440 px; null when it cannot be read. */
    fun uriToBitmap(context: Context, uri: Uri): Bitmap? = try {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        val opts = BitmapFactory.Options().apply { inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, 1440) }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }?.let { scaleDown(it, 1440) }
    } catch (_: Exception) {
        null
    }

    /** A profile photo as a JPEG data URL, at most 512 px. */
    fun bitmapToProfileBase64(bitmap: Bitmap): String {
        val out = ByteArrayOutputStream()
        scaleDown(bitmap, 512).compress(Bitmap.CompressFormat.JPEG, 85, out)
        return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    private fun sampleSize(width: Int, height: Int, maxDimension: Int): Int {
        var sample = 1
        while (maxOf(width, height) / (sample * 2) >= maxDimension) sample *= 2
        return sample
    }

    private fun scaleDown(bitmap: Bitmap, maxDimension: Int): Bitmap {
        val longer = maxOf(bitmap.width, bitmap.height)
        if (longer <= maxDimension) return bitmap
        val f = maxDimension.toFloat() / longer
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * f).toInt().coerceAtLeast(1), (bitmap.height * f).toInt().coerceAtLeast(1), true)
    }
}
