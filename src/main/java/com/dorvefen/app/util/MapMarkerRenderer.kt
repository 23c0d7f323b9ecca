/*
 * Builds Google Maps marker images for users and loads the avatar bitmaps those markers show.
 * loadAvatarBitmap turns a photo string into a Bitmap, either by decoding inline data through
 * MediaHelper or by downloading a URL with Coil. Its result fits the avatarBitmap parameter of
 * createSnapUserMarkerDescriptor. That method draws a shadow, a pin, a ring, a clipped avatar or
 * initials, a presence dot and a name pill onto one ARGB bitmap scaled by screen density. Finished
 * bitmaps go into a shared LRU cache keyed on the user, the avatar, the display flags and the name
 * prefix.
 */
package com.dorvefen.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.util.LruCache
import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renderer for customized map markers:
 * - Circular profile picture markers with colored rings, white borders and shadows.
 * - Text snap labels/pills below profile pictures.
 * - Presence indicator dots.
 * - Automatic memory caching for high performance.
 */
object MapMarkerRenderer {

    // Bitmap LRU cache for markers (maxSize: 80 unique configurations)
    private val bitmapCache = LruCache<String, Bitmap>(80)

    /**
     * Resolves avatar bitmaps from a URL via Coil or from Base64 data.
     */
    suspend fun loadAvatarBitmap(
        context: Context,
        photoUrl: String
    ): Bitmap? {
        // A blank string gives null, which leads the marker renderer to draw initials instead of a
        // photo.
        if (photoUrl.isBlank()) return null
        // Strings that start with "data:" or are longer than 300 characters take the inline decode
        // path; all others are loaded as URLs.
        return if (photoUrl.startsWith("data:") || photoUrl.length > 300) {
            // Cached base64 decoder
            var bitmap = MediaHelper.getCachedBitmap(photoUrl, 256)
            if (bitmap == null) {
                bitmap = withContext(Dispatchers.Default) {
                    MediaHelper.decodeBase64Cached(photoUrl, 256)
                }
            }
            bitmap
        } else {
            // Download network avatar and read Bitmap
            withContext(Dispatchers.IO) {
                try {
                    // A new ImageLoader is built on every call.
                    val loader = ImageLoader(context)
                    val request = ImageRequest.Builder(context)
                        .data(photoUrl)
                        .size(160)
                        .allowHardware(false)
                        .build()
                    val result = loader.execute(request)
                    // A non-success result and any thrown exception both yield null, so callers
                    // never see a failure.
                    if (result is SuccessResult) {
                        val drawable = result.drawable
                        if (drawable is BitmapDrawable) {
                            drawable.bitmap
                        } else {
                            // Wrap into Bitmap if not BitmapDrawable
                            val b = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888)
                            val c = Canvas(b)
                            drawable.setBounds(0, 0, 160, 160)
                            drawable.draw(c)
                            b
                        }
                    } else null
                } catch (e: Exception) {
                    null
                }
            }
        }
    }

    /**
     * Creates a high-definition map custom descriptor for the Snap Map.
     */
    fun createSnapUserMarkerDescriptor(
        context: Context,
        userId: String,
        displayName: String,
        avatarBitmap: Bitmap?,
        isOnline: Boolean,
        isVerified: Boolean,
        isSelf: Boolean,
        isSelected: Boolean
    ): BitmapDescriptor {
        // Example: user "u1", no avatar, online, not verified, not self, not selected, named
        // "Alexandra Smithers" gives "u1_0_true_false_false_false_Alexandra Sm". A different
        // avatar hashCode or any changed flag produces a new entry.
        val cacheKey = "${userId}_${avatarBitmap?.hashCode() ?: 0}_${isOnline}_${isVerified}_${isSelf}_${isSelected}_${displayName.take(12)}"
        var bitmap = bitmapCache.get(cacheKey)

        // Recycled bitmaps cannot be drawn, so a recycled cache entry is redrawn just like a miss.
        if (bitmap == null || bitmap.isRecycled) {
            // Clamping means a density of 1.0 draws as if at 1.5, and anything above 4.0 draws as
            // if at 4.0.
            val density = context.resources.displayMetrics.density.coerceIn(1.5f, 4.0f)
            
            // Draw parameters
            val size = if (isSelected) 54f else 46f
            val ringWidth = if (isSelected) 4f else 3f
            val pinHeight = 10f
            val labelGap = 4f
            val labelHeight = 20f

            // At density 3 the bitmap is 378 px wide. Unselected it is (46+6+10+4+20+10)*3 = 288
            // px high; selected it is (54+8+10+4+20+10)*3 = 318 px high.
            val bitmapWidth = (126f * density).toInt()
            val bitmapHeight = (size * density + ringWidth * 2 * density + pinHeight * density + labelGap * density + labelHeight * density + 10f * density).toInt()

            val out = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)

            val cx = bitmapWidth / 2f
            // The circle centre leaves 4 dp of top padding above the ring. At density 3,
            // unselected, cy = 69 + 9 + 12 = 90.
            val cy = size * density / 2f + ringWidth * density + 4f * density

            // 1. DROP SHADOW
            val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.argb(85, 0, 0, 0)
            }
            // The shadow sits 2 dp lower than the ring and is 1.5 dp wider, so it shows below and
            // around it.
            canvas.drawCircle(cx, cy + 2f * density, (size * density / 2f) + ringWidth * density + 1.5f * density, shadowPaint)

            // 2. MAP PIN POINTER
            val markerColor = when {
                isSelf -> Color.parseColor("#E53935") // Red for live self
                isSelected -> Color.parseColor("#FF4081") // Active pink accent
                isOnline -> Color.parseColor("#00A884") // WhatsApp active green
                else -> Color.parseColor("#54656F") // Offline grey
            }
            val pointerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = markerColor
                style = Paint.Style.FILL
            }
            val pinPath = Path().apply {
                // The triangle's base lies 72% of the radius below the centre, hidden under the
                // ring. Its tip is ring plus pin height below the photo edge; at density 3,
                // unselected, that is 90 + 69 + 9 + 30 = 198.
                moveTo(cx - 8f * density, cy + (size * density / 2f) * 0.72f)
                lineTo(cx + 8f * density, cy + (size * density / 2f) * 0.72f)
                lineTo(cx, cy + (size * density / 2f) + ringWidth * density + pinHeight * density)
                close()
            }
            canvas.drawPath(pinPath, pointerPaint)

            // 3. FILL COLOR CIRCLE RING
            val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = markerColor
                style = Paint.Style.FILL
            }
            // The full coloured disc is painted first and the white disc over it, so the visible
            // coloured band is ringWidth minus 1.2 dp wide.
            canvas.drawCircle(cx, cy, (size * density / 2f) + ringWidth * density, ringPaint)

            // 4. WHITE INNER BORDER RING
            val innerWhiteRingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                style = Paint.Style.FILL
            }
            canvas.drawCircle(cx, cy, (size * density / 2f) + 1.2f * density, innerWhiteRingPaint)

            // 5. CLIP CIRCULAR PROFILE PHOTO
            val innerCirclePath = Path()
            val innerRadius = (size * density / 2f)
            innerCirclePath.addCircle(cx, cy, innerRadius, Path.Direction.CW)
            
            // Saving before the clip and restoring afterwards limits the circular clip to the
            // photo or initials. The dot and pill drawn later are not clipped.
            val saved = canvas.save()
            canvas.clipPath(innerCirclePath)

            if (avatarBitmap != null && !avatarBitmap.isRecycled) {
                // Draw scaled & cropped bitmap
                val rectF = RectF(cx - innerRadius, cy - innerRadius, cx + innerRadius, cy + innerRadius)
                val basePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                
                // Cover center-crop
                val w = avatarBitmap.width
                val h = avatarBitmap.height
                // Center crop takes the largest centred square. Example: a 200x300 avatar gives sz
                // 200, left 0 and top 50.
                val sz = Math.min(w, h)
                val left = (w - sz) / 2
                val top = (h - sz) / 2
                val sourceRect = android.graphics.Rect(left, top, left + sz, top + sz)
                canvas.drawBitmap(avatarBitmap, sourceRect, rectF, basePaint)
            } else {
                // Draw beautiful initials fallback
                val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = if (isSelf) Color.parseColor("#E53935") else Color.parseColor("#C62828")
                }
                canvas.drawCircle(cx, cy, innerRadius, bgPaint)

                // Takes up to two words; repeated spaces make no empty pieces, and "P" is used
                // when nothing remains.
                val initials = displayName.trim().split(Regex("\\s+"))
                    .take(2)
                    .mapNotNull { it.firstOrNull()?.uppercaseChar() }
                    .joinToString("")
                    .ifEmpty { "P" }

                val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.WHITE
                    textSize = 16f * density
                    typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
                    textAlign = Paint.Align.CENTER
                }
                val fontMetrics = textPaint.fontMetrics
                // Offsetting by half of ascent plus descent centres the glyphs vertically on cy
                // rather than on the baseline.
                val textY = cy - (fontMetrics.ascent + fontMetrics.descent) / 2f
                canvas.drawText(initials, cx, textY, textPaint)
            }
            canvas.restoreToCount(saved)

            // 6. ACTIVE STATUS / PRESENCE DOT
            if (isOnline || isSelf) {
                val dotRadius = 6f * density
                val dotX = cx + (innerRadius * 0.72f)
                val dotY = cy - (innerRadius * 0.72f)
                
                // Bright border dot
                val dotBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.WHITE
                    style = Paint.Style.FILL
                }
                canvas.drawCircle(dotX, dotY, dotRadius, dotBorderPaint)

                val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    // Only a self marker that is offline reaches the second colour.
                    color = if (isOnline) Color.parseColor("#00E676") else Color.parseColor("#FF5252") // Green when online, red otherwise
                    style = Paint.Style.FILL
                }
                canvas.drawCircle(dotX, dotY, 4.3f * density, dotPaint)
            }

            // 7. LABEL PILL / SNAP NAME BADGE
            val badgeText = if (isSelf) "You" else displayName.trim().split(" ").firstOrNull()?.take(11) ?: ""
            val finalBadgeText = if (badgeText.isBlank()) "Pookie" else badgeText
            val badgeDisplay = if (isVerified && !isSelf) "$finalBadgeText ✓" else finalBadgeText

            val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = 10.5f * density
                typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
                textAlign = Paint.Align.CENTER
            }
            val labelWidth = labelPaint.measureText(badgeDisplay)
            val pillPaddingHorizontal = 8f * density
            // The pill is at least 40 dp wide and at most the bitmap width minus 8 dp. At density
            // 3, text 60 px wide gives 60 + 48 = 108, which is raised to 120.
            val pillWidth = (labelWidth + pillPaddingHorizontal * 2f).coerceIn(40f * density, bitmapWidth - 8f * density)
            // The pill starts labelGap below the pin tip, so it never overlaps the pointer.
            val pillTop = cy + (size * density / 2f) + ringWidth * density + pinHeight * density + labelGap * density
            
            val pillRect = RectF(
                cx - pillWidth / 2f,
                pillTop,
                cx + pillWidth / 2f,
                pillTop + labelHeight * density
            )

            // Backdrop
            val pillBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // Self and selected markers share the same pill colour; all others get the
                // translucent dark fill.
                color = if (isSelf) Color.parseColor("#E53935") else if (isSelected) Color.parseColor("#E53935") else Color.argb(232, 22, 24, 34) // Dark translucent glass pill
            }
            // A corner radius of half the pill height makes both ends fully round.
            canvas.drawRoundRect(pillRect, labelHeight * density / 2f, labelHeight * density / 2f, pillBgPaint)
            
            // Pill Border
            val pillBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.argb(110, 255, 255, 255)
                style = Paint.Style.STROKE
                strokeWidth = 1f * density
            }
            canvas.drawRoundRect(pillRect, labelHeight * density / 2f, labelHeight * density / 2f, pillBorderPaint)

            // Badge text
            val pillMetrics = labelPaint.fontMetrics
            val pillTextY = pillRect.centerY() - (pillMetrics.ascent + pillMetrics.descent) / 2f
            canvas.drawText(badgeDisplay, cx, pillTextY, labelPaint)

            bitmap = out
            // LruCache counts entries rather than bytes here, so at most 80 bitmaps are kept
            // whatever their size.
            bitmapCache.put(cacheKey, out)
        }

        // A new descriptor is made from the bitmap on every call, cache hit or not.
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }
}
