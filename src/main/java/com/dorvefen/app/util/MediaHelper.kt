package com.dorvefen.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.media.MediaMetadataRetriever
import android.util.Base64
import android.util.LruCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL

/** Bitmap decoding and Base64 encoding of the app's photos. */
object MediaHelper {

    private val bitmapCache = LruCache<String, Bitmap>(64)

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

    /** [bitmap] as a JPEG data URL, its longer side at most [maxDimension]. */
    fun bitmapToBase64(bitmap: Bitmap, maxDimension: Int, quality: Int): String {
        val out = ByteArrayOutputStream()
        scaleDown(bitmap, maxDimension).compress(Bitmap.CompressFormat.JPEG, quality, out)
        return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** A feed photo as a JPEG data URL, at most 1080 px. */
    fun bitmapToFeedBase64(bitmap: Bitmap): String = bitmapToBase64(bitmap, 1080, 82)

    /** The bitmap decoded earlier from [source] at [maxDimension], if it is still cached. */
    fun getCachedBitmap(source: String, maxDimension: Int): Bitmap? = bitmapCache.get("$maxDimension:${source.hashCode()}:${source.length}")

    /** Decodes a data URL or plain Base64 image, its longer side at most [maxDimension], and caches it. */
    fun decodeBase64Cached(source: String, maxDimension: Int): Bitmap? {
        if (source.isBlank()) return null
        getCachedBitmap(source, maxDimension)?.let { return it }
        val bytes = decodeDataBytes(source) ?: return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val opts = BitmapFactory.Options().apply { inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxDimension) }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)?.let { scaleDown(it, maxDimension) } ?: return null
        bitmapCache.put("$maxDimension:${source.hashCode()}:${source.length}", bitmap)
        return bitmap
    }

    /** Decodes an image from a data URL, a file path or an http(s) URL, at most 1080 px, and caches it. */
    suspend fun decodeAndCacheBitmapFromUrl(url: String): Bitmap? = withContext(Dispatchers.IO) {
        when {
            url.isBlank() -> null
            url.startsWith("http") -> getCachedBitmap(url, 1080) ?: try {
                val bytes = URL(url).readBytes()
                val encoded = Base64.encodeToString(bytes, Base64.NO_WRAP)
                decodeBase64Cached(encoded, 1080)?.also { bitmapCache.put("1080:${url.hashCode()}:${url.length}", it) }
            } catch (_: Exception) { null }
            File(url).exists() -> decodeSampledBitmap(File(url), 1080)
            else -> decodeBase64Cached(url, 1080)
        }
    }

    /** The first frame of the video behind [uri]; null when it cannot be read. */
    fun extractVideoThumbnail(context: Context, uri: Uri): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            retriever.getFrameAtTime(0)
        } catch (_: Exception) {
            null
        } finally {
            try { retriever.release() } catch (_: Exception) {}
        }
    }

    /** The video's first frame as a feed-sized JPEG data URL. */
    fun extractVideoThumbnailBase64(context: Context, uri: Uri): String? =
        extractVideoThumbnail(context, uri)?.let { bitmapToBase64(it, 720, 80) }

    /** The video behind [uri] as an mp4 data URL and its size in bytes; the URL is blank over about 700 KB. */
    fun videoUriToCompactDataUrl(context: Context, uri: Uri): Pair<String?, Long> {
        val bytes = try {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (_: Exception) {
            null
        } ?: return Pair(null, 0L)
        if (bytes.isEmpty() || bytes.size > 700 * 1024) return Pair("", bytes.size.toLong())
        return Pair("data:video/mp4;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP), bytes.size.toLong())
    }

    /** Writes a data URL, a file path or an http(s) URL into cacheDir/[dir]/[baseName].[ext]; null when it cannot be had. */
    suspend fun materializeMediaToCacheFile(context: Context, source: String, dir: String, ext: String, baseName: String): File? =
        withContext(Dispatchers.IO) {
            if (source.isBlank()) return@withContext null
            val target = File(File(context.cacheDir, dir).apply { mkdirs() }, "$baseName.$ext")
            if (target.exists() && target.length() > 0L) return@withContext target
            try {
                val bytes = when {
                    source.startsWith("http") -> URL(source).readBytes()
                    File(source).exists() -> File(source).readBytes()
                    else -> decodeDataBytes(source)
                } ?: return@withContext null
                target.writeBytes(bytes)
                target
            } catch (_: Exception) {
                null
            }
        }

    /** Writes a voice note's Base64 audio into a cache file for playback; null when it is not Base64. */
    fun base64ToAudioFile(context: Context, base64Audio: String): File? {
        val bytes = decodeDataBytes(base64Audio) ?: return null
        val file = File(File(context.cacheDir, "voice_notes").apply { mkdirs() }, "voice_${base64Audio.hashCode()}.m4a")
        return try {
            file.writeBytes(bytes)
            file
        } catch (_: Exception) {
            null
        }
    }

    private fun decodeDataBytes(source: String): ByteArray? = try {
        Base64.decode(source.substringAfter("base64,"), Base64.DEFAULT).takeIf { it.isNotEmpty() }
    } catch (_: IllegalArgumentException) {
        null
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
