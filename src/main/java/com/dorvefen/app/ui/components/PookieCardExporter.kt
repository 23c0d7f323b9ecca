/*
 * Draws a profile card onto a fixed 1200x760 ARGB bitmap with Canvas and writes it out as a PNG,
 * either into the shared Pictures gallery or into the app cache behind a FileProvider Uri; a
 * separate function turns a Base64 or http(s) banner into a cached file Uri. Both card-writing
 * functions call renderHighResCardBitmap, which takes every color from the PookieCardTier resolved
 * from the card type and paints the layers in a fixed order: background, border, glows, text,
 * avatar, QR plate. The avatar goes through decodeAvatarBitmap and then makeCircularBitmap, and
 * each intermediate bitmap is recycled right after it is drawn. The suspend functions run all
 * work, rendering included, on Dispatchers.IO and turn any exception into false or null.
 */
package com.dorvefen.app.ui.components

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.FileProvider
import com.dorvefen.app.util.QrCodeHelper
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stateless singleton: each call builds its own bitmaps and paints, so nothing is shared between
 * calls.
 */
object PookieCardExporter {

    /**
     * Helper to decode Base64 profile pictures safely to Bitmap; network URLs yield null
     */
    private fun decodeAvatarBitmap(photoUrl: String): Bitmap? {
        if (photoUrl.isBlank()) return null
        try {
            // A string counts as image data if it has a data:image prefix (any case), or if it
            // does not start with lowercase "http" and is longer than 100 characters; for example,
            // an https address returns null here.
            if (photoUrl.startsWith("data:image", true) || (!photoUrl.startsWith("http") && photoUrl.length > 100)) {
                // substringAfter falls back to the whole string when "base64," is absent, so raw
                // Base64 without a data-URI header is decoded as it is.
                val base64String = photoUrl.substringAfter("base64,", photoUrl)
                val decodedBytes = Base64.decode(base64String, Base64.DEFAULT)
                // Base64.decode throws on malformed input, which the catch absorbs, and
                // decodeByteArray returns null for bytes that are not an image.
                return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
            }
        } catch (e: Exception) {
            // fallback
        }
        return null
    }

    /**
     * Creates a crisp circular avatar bitmap
     */
    private fun makeCircularBitmap(src: Bitmap, targetSize: Int): Bitmap {
        // Both sides are scaled to targetSize regardless of aspect ratio, so a non-square source
        // is stretched into the square.
        val scaledSrc = Bitmap.createScaledBitmap(src, targetSize, targetSize, true)
        val output = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val radius = targetSize / 2f
        // The opaque circle is the destination, and SRC_IN then keeps source pixels only where it
        // has alpha, masking the photo to a circle.
        canvas.drawCircle(radius, radius, radius, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(scaledSrc, 0f, 0f, paint)
        // createScaledBitmap can return the same instance when no scaling is needed; the identity
        // check keeps the caller's bitmap, which the caller recycles itself, from being recycled
        // here.
        if (scaledSrc !== src) {
            try {
                scaledSrc.recycle()
            } catch (_: Exception) {}
        }
        return output
    }

    /**
     * High-resolution pixel-crisp exporter drawing directly onto Canvas.
     */
    fun renderHighResCardBitmap(card: PookieCardData): Bitmap {
        val tier = PookieCardTier.fromKey(card.cardType)
        // Every coordinate below is an absolute pixel position that assumes this 1200x760 size.
        val width = 1200
        val height = 760
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Draw Background Gradient
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        // With null positions, LinearGradient spreads the colors evenly along the top-left to
        // bottom-right diagonal; Android requires at least two colors here.
        val colors = tier.gradientColors.map { it.toArgb() }.toIntArray()
        bgPaint.shader = LinearGradient(
            0f, 0f, width.toFloat(), height.toFloat(),
            colors, null, Shader.TileMode.CLAMP
        )
        val padding = 20f
        // The 20px inset leaves a transparent margin, so the 6px border stroke, which straddles
        // the path, is not cut off by the bitmap edge.
        val cardRect = RectF(padding, padding, width - padding, height - padding)
        canvas.drawRoundRect(cardRect, 48f, 48f, bgPaint)

        // Draw Solid Premium Card Border
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        borderPaint.style = Paint.Style.STROKE
        borderPaint.strokeWidth = 6f
        borderPaint.color = tier.borderColor.toArgb()
        canvas.drawRoundRect(cardRect, 48f, 48f, borderPaint)

        // Highlight highlights/glows
        val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Alpha 26 of 255 gives about 10% white for the two soft glow circles.
        highlightPaint.color = Color.argb(26, 255, 255, 255)
        canvas.drawCircle(width * 0.86f, height * 0.16f, 230f, highlightPaint)
        canvas.drawCircle(width * 0.14f, height * 0.88f, 190f, highlightPaint)

        // Draw Left Headers "POOKIE CARD"
        val headerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        headerPaint.color = tier.textColor.toArgb()
        headerPaint.textSize = 36f
        headerPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        headerPaint.letterSpacing = 0.08f
        canvas.drawText("POOKIE CARD", 72f, 96f, headerPaint)

        // Draw Tier Badge designation
        val tagPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        tagPaint.color = tier.accentColor.toArgb()
        tagPaint.textSize = 26f
        tagPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        canvas.drawText("${tier.badgeIcon} ${tier.label.uppercase()}", 72f, 134f, tagPaint)

        // Draw Avatar Image
        val avatarSize = 180
        val avatarX = 72f
        val avatarY = 200f

        val avatarBitmap = decodeAvatarBitmap(card.photoUrl)
        if (avatarBitmap != null) {
            val circularAvatar = makeCircularBitmap(avatarBitmap, avatarSize)
            canvas.drawBitmap(circularAvatar, avatarX, avatarY, Paint(Paint.ANTI_ALIAS_FLAG))
            circularAvatar.recycle()
            if (!avatarBitmap.isRecycled) avatarBitmap.recycle()
        } else {
            // Initial draw inside solid profile circle
            val initialPaintBg = Paint(Paint.ANTI_ALIAS_FLAG)
            initialPaintBg.color = Color.argb(64, 255, 255, 255)
            canvas.drawCircle(avatarX + avatarSize / 2f, avatarY + avatarSize / 2f, avatarSize / 2f, initialPaintBg)

            // The fallback initial is the first character after trimming, uppercased, or "P" for a
            // blank name, so "  zed" becomes "Z".
            val initialText = card.displayName.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "P"
            val initialTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            initialTextPaint.color = Color.WHITE
            initialTextPaint.textSize = 72f
            initialTextPaint.typeface = Typeface.DEFAULT_BOLD
            initialTextPaint.textAlign = Paint.Align.CENTER
            // drawText's y is the baseline, so the extra 24px drops the 72px glyph to sit roughly
            // centered on the circle center at y=290.
            canvas.drawText(initialText, avatarX + avatarSize / 2f, avatarY + avatarSize / 2f + 24f, initialTextPaint)
        }

        // Avatar ring border
        val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        ringPaint.style = Paint.Style.STROKE
        ringPaint.strokeWidth = 6f
        ringPaint.color = tier.accentColor.toArgb()
        // A radius of 93 with a 6px stroke covers 90 to 96, so the ring's inner edge meets the
        // 90px avatar edge.
        canvas.drawCircle(avatarX + avatarSize / 2f, avatarY + avatarSize / 2f, avatarSize / 2f + 3f, ringPaint)

        // Draw User Names
        val nameTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        nameTextPaint.color = tier.textColor.toArgb()
        nameTextPaint.textSize = 52f
        nameTextPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        // A blank name becomes "Pookie User", and text is cut to 22 characters to keep it left of
        // the QR plate.
        canvas.drawText(card.displayName.ifBlank { "Pookie User" }.take(22), 72f, 456f, nameTextPaint)

        // Draw Handle Code
        val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        handlePaint.color = tier.accentColor.toArgb()
        handlePaint.textSize = 34f
        handlePaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        canvas.drawText(card.resolvedHandle(), 72f, 508f, handlePaint)

        // Draw DOB info if any
        if (card.dob.isNotBlank()) {
            val dobPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            dobPaint.color = tier.subtitleColor.toArgb()
            dobPaint.textSize = 26f
            dobPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            canvas.drawText("DOB: ${card.dob}", 72f, 558f, dobPaint)
        }

        // Draw QR Backdrop Plate on the right side
        val qrSize = 340
        // qrX = 1200 - 340 - 76 = 784, so the plate with its 18px bleed spans x 766 to 1142 and y
        // 157 to 533.
        val qrX = width - qrSize - 76f
        val qrY = 175f
        val qrRect = RectF(qrX - 18f, qrY - 18f, qrX + qrSize + 18f, qrY + qrSize + 18f)
        val qrPlatePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        qrPlatePaint.color = Color.WHITE
        canvas.drawRoundRect(qrRect, 28f, 28f, qrPlatePaint)
        // Border accent for ticket plate
        canvas.drawRoundRect(qrRect, 28f, 28f, ringPaint)

        // Render QR Code to bitmap and draw directly
        val dynamicQrBitmap = QrCodeHelper.generateQrBitmap(card.resolvedQrUrl(), 512)
        if (dynamicQrBitmap != null) {
            val destRect = RectF(qrX, qrY, qrX + qrSize, qrY + qrSize)
            val qrPaint = Paint(Paint.FILTER_BITMAP_FLAG)
            canvas.drawBitmap(dynamicQrBitmap, null, destRect, qrPaint)
            dynamicQrBitmap.recycle()
        }

        // Draw footer indicator descriptor in QR ticket
        val footerQrPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        footerQrPaint.color = tier.subtitleColor.toArgb()
        footerQrPaint.textSize = 22f
        footerQrPaint.textAlign = Paint.Align.CENTER
        footerQrPaint.typeface = Typeface.DEFAULT_BOLD
        // The caption is centered under the QR at x 954, 58px below its bottom edge.
        canvas.drawText("Scan QR • cardshare.example", qrX + qrSize / 2f, qrY + qrSize + 58f, footerQrPaint)

        // Draw branding/footer metadata labels at the bottom
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        labelPaint.color = tier.subtitleColor.toArgb()
        labelPaint.textSize = 24f
        labelPaint.typeface = Typeface.MONOSPACE
        // Shows the first six characters of userId in uppercase, so "ab12cd34" becomes "ID:
        // PK-AB12CD", and an empty id becomes "ID: PK-POOKIE".
        val formattedId = "ID: PK-${card.userId.take(6).uppercase().ifEmpty { "POOKIE" }}"
        canvas.drawText(formattedId, 72f, height - 68f, labelPaint)

        val urlPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        urlPaint.color = tier.accentColor.toArgb()
        urlPaint.textSize = 24f
        urlPaint.typeface = Typeface.DEFAULT_BOLD
        urlPaint.textAlign = Paint.Align.RIGHT
        // Right alignment ends the text at x 1128, mirroring the 72px left margin of the ID label.
        canvas.drawText("https://cardshare.example", width - 72f, height - 68f, urlPaint)

        return bitmap
    }

    /**
     * Saves the rendered card as a PNG into the Pictures gallery (the app's own pictures directory before Android Q).
     */
    suspend fun savePookieCardToGallery(context: Context, card: PookieCardData): Boolean = withContext(Dispatchers.IO) {
        // The bitmap is created before the try so the finally block recycles it whether the save
        // succeeds, returns false or throws.
        val bitmap = renderHighResCardBitmap(card)
        try {
            // The millisecond timestamp gives repeated saves for the same user distinct names.
            val fileName = "PookieCard_${card.username.ifBlank { "user" }}_${System.currentTimeMillis()}.png"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val contentValues = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Pookie Chat")
                    // IS_PENDING=1 keeps the entry hidden from other apps while bytes are written;
                    // it is reset to 0 after the stream closes to publish the image.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                val resolver = context.contentResolver
                // insert returns null when the provider refuses the row, which falls through to
                // the false below.
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                if (uri != null) {
                    resolver.openOutputStream(uri)?.use { output ->
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
                    }
                    contentValues.clear()
                    contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
                    resolver.update(uri, contentValues, null, null)
                    return@withContext true
                }
            } else {
                // Fallback for pre-Q devices
                val picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.cacheDir
                val file = File(picturesDir, fileName)
                FileOutputStream(file).use { output ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
                }
                return@withContext true
            }
            // Reached only when the MediaStore insert returned null.
            false
        } catch (e: Exception) {
            false
        } finally {
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
    }

    /**
     * Saves generated bitmap temporarily to disk for sharing through other apps safely.
     */
    suspend fun createShareImageUri(context: Context, card: PookieCardData): Uri? = withContext(Dispatchers.IO) {
        val bitmap = renderHighResCardBitmap(card)
        try {
            val cacheDir = File(context.cacheDir, "pookie_cards")
            cacheDir.mkdirs()
            // The name depends only on userId, so sharing the same user's card again overwrites
            // the previous file; a blank id uses "share".
            val fileName = "pookie_card_${card.userId.ifBlank { "share" }}.png"
            val file = File(cacheDir, fileName)
            FileOutputStream(file).use { output ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            }
            // getUriForFile throws IllegalArgumentException when no configured FileProvider path
            // covers the file, which the catch turns into null.
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
        } catch (e: Exception) {
            null
        } finally {
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
    }

    /**
     * Saves a Base64 string or network URL banner image to cache folder and returns its content Uri.
     */
    suspend fun saveBase64BannerToCacheUri(context: Context, bannerDataOrUrl: String): Uri? = withContext(Dispatchers.IO) {
        // Blank input returns null without creating the cache directory.
        if (bannerDataOrUrl.isBlank()) return@withContext null
        try {
            val cacheDir = File(context.cacheDir, "invite_banners")
            cacheDir.mkdirs()
            // The fixed file name means each call overwrites the previous banner, so an earlier
            // Uri then shows the newest content.
            val file = File(cacheDir, "pookie_invite_banner.jpg")
            
            // Download if it is a network URL, otherwise decode Base64
            if (bannerDataOrUrl.startsWith("http://", ignoreCase = true) || bannerDataOrUrl.startsWith("https://", ignoreCase = true)) {
                // Connect and read each time out after 8 seconds; an error response makes
                // inputStream throw, which is caught and yields null, and the downloaded bytes are
                // copied unchanged.
                val conn = java.net.URL(bannerDataOrUrl).openConnection() as java.net.HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.inputStream.use { input ->
                    FileOutputStream(file).use { output ->
                        input.copyTo(output)
                    }
                }
                conn.disconnect()
            } else {
                val base64String = bannerDataOrUrl.substringAfter("base64,", bannerDataOrUrl)
                val decodedBytes = Base64.decode(base64String, Base64.DEFAULT)
                // Decoded data is re-encoded as JPEG at quality 92, which has no alpha channel.
                val bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
                if (bitmap != null) {
                    FileOutputStream(file).use { output ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 92, output)
                    }
                    bitmap.recycle()
                } else {
                    // Undecodable bytes return null without writing, leaving any earlier banner
                    // file as it was.
                    return@withContext null
                }
            }
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
        } catch (e: Exception) {
            // Any failure, network, decode or FileProvider, yields null.
            null
        }
    }
}
