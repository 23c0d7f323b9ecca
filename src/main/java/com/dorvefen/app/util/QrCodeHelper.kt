/*
 * Turns user, group, community and desktop-session identifiers into custom-scheme deep links or
 * web URLs on one fixed domain. It parses any such string, or a bare id or code, back into a
 * ParsedQrResult, and it draws and reads QR images with ZXing. The builders and
 * parseAnyQrOrLinkPayload are paired: the parser tries the custom schemes first, then http(s)
 * query and path forms, then bare prefixes, and finally treats anything left over as a user.
 * generateQrBitmap produces the image that saveQrSharePng places on a share card. The two decode
 * functions share one reader setup and one inverted-image retry, and the object keeps no mutable
 * state.
 */
package com.dorvefen.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import androidx.core.content.FileProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.File
import java.io.FileOutputStream

/**
 * Builds and parses QR / deep-link payloads and encodes/decodes QR codes with ZXing.
 */
object QrCodeHelper {

    /**
     * Base of every web URL built here; the parser never checks the host, so links on any http or
     * https host are parsed the same way.
     */
    const val POOKIE_WEB_DOMAIN = "https://chatapp.example"

    fun buildUserQrPayload(uid: String, username: String = ""): String {
        val cleanUid = uid.trim()
        val cleanUname = username.trim().removePrefix("@")
        return when {
            cleanUname.isNotEmpty() && cleanUid.isNotEmpty() ->
                "$POOKIE_WEB_DOMAIN/u/${Uri.encode(cleanUname)}?uid=${Uri.encode(cleanUid)}"
            cleanUname.isNotEmpty() ->
                "$POOKIE_WEB_DOMAIN/u/${Uri.encode(cleanUname)}"
            cleanUid.isNotEmpty() ->
                "$POOKIE_WEB_DOMAIN/profile?uid=${Uri.encode(cleanUid)}"
            else -> ""
        }
    }

    /**
     * Uses the same field rules as buildUserQrPayload, with /card/ paths and card=1 on the id-only
     * form. When both fields are empty it returns the bare domain root instead of an empty string,
     * so the result is never empty.
     */
    fun buildUserCardWebUrl(uid: String, username: String = ""): String {
        val cleanUid = uid.trim()
        val cleanUname = username.trim().removePrefix("@")
        return when {
            cleanUname.isNotEmpty() && cleanUid.isNotEmpty() ->
                "$POOKIE_WEB_DOMAIN/card/${Uri.encode(cleanUname)}?uid=${Uri.encode(cleanUid)}"
            cleanUname.isNotEmpty() ->
                "$POOKIE_WEB_DOMAIN/card/${Uri.encode(cleanUname)}"
            cleanUid.isNotEmpty() ->
                "$POOKIE_WEB_DOMAIN/profile?uid=${Uri.encode(cleanUid)}&card=1"
            else -> "$POOKIE_WEB_DOMAIN/"
        }
    }

    /**
     * Puts the id in the path and the code in code=. With only a code, for example chatId "" and
     * code "TK-9", the result is group/?code=TK-9 with an empty path. The parser's group branch
     * then falls back to the code as its target.
     */
    fun buildGroupInvitePayload(chatId: String, inviteCode: String = ""): String {
        val cleanChatId = chatId.trim()
        val cleanCode = inviteCode.trim()
        if (cleanChatId.isEmpty() && cleanCode.isEmpty()) return ""
        return if (cleanCode.isNotEmpty()) {
            "dorvefen://group/$cleanChatId?code=$cleanCode"
        } else {
            "dorvefen://group/$cleanChatId"
        }
    }

    /**
     * The id always fills group=, even when blank, and code= is added only when present. The
     * parser's http branch reads group= first and falls back to code= when it is empty, because a
     * bare /join has no following segment.
     */
    fun buildGroupInviteWebLink(chatId: String, inviteCode: String = ""): String {
        val cleanChatId = chatId.trim()
        val cleanCode = inviteCode.trim()
        if (cleanChatId.isEmpty() && cleanCode.isEmpty()) return ""
        return buildString {
            append("$POOKIE_WEB_DOMAIN/join?group=")
            append(Uri.encode(cleanChatId))
            if (cleanCode.isNotEmpty()) {
                append("&code=")
                append(Uri.encode(cleanCode))
            }
        }
    }

    /**
     * Only the session id is required: a blank id gives an empty string even when a name is
     * supplied. The name is trimmed and encoded into name=, which the parser's desktop branch
     * reads back.
     */
    fun buildDesktopLinkPayload(sessionId: String, desktopName: String = ""): String {
        val cleanId = sessionId.trim()
        if (cleanId.isEmpty()) return ""
        return if (desktopName.isNotBlank()) {
            "dorvefen://desktop/$cleanId?name=${Uri.encode(desktopName.trim())}"
        } else {
            "dorvefen://desktop/$cleanId"
        }
    }

    // Community invite payloads
    fun buildCommunityInvitePayload(communityId: String, inviteCode: String = ""): String {
        // Mirrors buildGroupInvitePayload with the community path, so a code-only invite also
        // leaves the path empty and the parser falls back to the code.
        val cleanId = communityId.trim()
        val cleanCode = inviteCode.trim()
        if (cleanId.isEmpty() && cleanCode.isEmpty()) return ""
        return if (cleanCode.isNotEmpty()) {
            "dorvefen://community/$cleanId?code=$cleanCode"
        } else {
            "dorvefen://community/$cleanId"
        }
    }

    /**
     * Read by the parser's http branch, where the presence of a community= key routes the link to
     * a community result rather than a group.
     */
    fun buildCommunityInviteWebLink(communityId: String, inviteCode: String = ""): String {
        val cleanId = communityId.trim()
        val cleanCode = inviteCode.trim()
        if (cleanId.isEmpty() && cleanCode.isEmpty()) return ""
        return buildString {
            append("$POOKIE_WEB_DOMAIN/join?community=")
            append(Uri.encode(cleanId))
            if (cleanCode.isNotEmpty()) {
                append("&code=")
                append(Uri.encode(cleanCode))
            }
        }
    }

    /**
     * Classifies a scanned string by trying forms in a fixed order and returning the first match.
     * It returns null for empty input and for custom-scheme links with nothing to resolve. The
     * last step hands everything else to parseUserQrPayload, which accepts almost any text, so
     * unrecognised input usually comes back as a User rather than null.
     */
    fun parseAnyQrOrLinkPayload(raw: String): ParsedQrResult? {
        val input = raw.trim()
        if (input.isEmpty()) return null

        // For a custom-scheme link, Uri.parse puts the word after :// into the host, so the first
        // path segment is the id. For example, desktop/abc?name=Office gives session abc and name
        // Office; session= is the fallback when the path is empty.
        if (input.startsWith("dorvefen://desktop", ignoreCase = true)) {
            return try {
                val uri = Uri.parse(input)
                val pathId = uri.pathSegments.firstOrNull { it.isNotBlank() }?.trim().orEmpty()
                val querySession = uri.getQueryParameter("session")?.trim().orEmpty()
                val resolved = pathId.ifEmpty { querySession }
                val desktopName = uri.getQueryParameter("name")?.trim().orEmpty()
                if (resolved.isEmpty()) null
                else ParsedQrResult.DesktopLink(sessionId = resolved, desktopName = desktopName)
            } catch (_: Exception) {
                // If parsing throws, the id is cut by hand between the prefix and the first ?, and
                // the desktop name is dropped.
                val clean = input.substringAfter("dorvefen://desktop/").substringBefore("?").trim()
                if (clean.isEmpty()) null else ParsedQrResult.DesktopLink(sessionId = clean)
            }
        }

        // dorvefen://community/{id} deep links
        if (input.startsWith("dorvefen://community", ignoreCase = true)) {
            // The target is resolved from the path segment, then community=, then code=. A
            // code-only link therefore still yields a result whose communityIdOrCode holds the
            // code.
            return try {
                val uri = Uri.parse(input)
                val pathId = uri.pathSegments.firstOrNull { it.isNotBlank() }?.trim().orEmpty()
                val queryComm = uri.getQueryParameter("community")?.trim().orEmpty()
                val code = uri.getQueryParameter("code")?.trim().orEmpty()
                val target = pathId.ifEmpty { queryComm }.ifEmpty { code }
                if (target.isEmpty()) null
                else ParsedQrResult.CommunityInvite(communityIdOrCode = target, inviteCode = code)
            } catch (_: Exception) {
                val clean = input.substringAfter("dorvefen://community/").substringBefore("?").trim()
                if (clean.isEmpty()) null else ParsedQrResult.CommunityInvite(communityIdOrCode = clean)
            }
        }

        // Uses the same resolution as the community branch with group= as the query fallback;
        // inviteCode stays empty when there is no code=.
        if (input.startsWith("dorvefen://group", ignoreCase = true)) {
            return try {
                val uri = Uri.parse(input)
                val pathGroup = uri.pathSegments.firstOrNull { it.isNotBlank() }?.trim().orEmpty()
                val queryGroup = uri.getQueryParameter("group")?.trim().orEmpty()
                val code = uri.getQueryParameter("code")?.trim().orEmpty()
                val target = pathGroup.ifEmpty { queryGroup }.ifEmpty { code }
                if (target.isEmpty()) null
                else ParsedQrResult.Group(chatIdOrCode = target, inviteCode = code)
            } catch (_: Exception) {
                val clean = input.substringAfter("dorvefen://group/").substringBefore("?").trim()
                if (clean.isEmpty()) null else ParsedQrResult.Group(chatIdOrCode = clean)
            }
        }

        // Web links are tested for one key set at a time: session, then community, then group or
        // /join/{id}, then user fields. A URL carrying several of these is classified by the
        // earliest. An exception, or a URL with none of them, falls through to the bare-prefix
        // checks below.
        if (input.startsWith("http://", ignoreCase = true) || input.startsWith("https://", ignoreCase = true)) {
            try {
                val uri = Uri.parse(input)
                val querySession = uri.getQueryParameter("session")?.trim().orEmpty()
                if (querySession.isNotEmpty()) {
                    val dName = uri.getQueryParameter("name")?.trim().orEmpty()
                    return ParsedQrResult.DesktopLink(sessionId = querySession, desktopName = dName)
                }
                // Kept nullable so that an absent community key can be told apart from an empty
                // one.
                val queryCommunity = uri.getQueryParameter("community")?.trim()
                val queryCode = uri.getQueryParameter("code")?.trim().orEmpty()
                // A community link with an empty id falls back to its code, as the deep link does.
                if (queryCommunity != null && (queryCommunity.isNotEmpty() || queryCode.isNotEmpty())) {
                    return ParsedQrResult.CommunityInvite(communityIdOrCode = queryCommunity.ifEmpty { queryCode }, inviteCode = queryCode)
                }
                val queryGroup = uri.getQueryParameter("group")?.trim().orEmpty()
                // Path-based group join: /join/{id}
                val pathSegs = uri.pathSegments
                // Takes the segment right after the first join segment, so /join/abc gives abc
                // while a bare /join leaves the target empty.
                val joinIdx = pathSegs.indexOfFirst { it.equals("join", ignoreCase = true) }
                val pathTarget = if (joinIdx >= 0 && joinIdx + 1 < pathSegs.size) pathSegs[joinIdx + 1].trim() else ""
                // group= wins over the /join path, which wins over code=. For example,
                // /join/abc?code=TK-1 gives group abc with invite code TK-1. Because code= alone
                // also resolves here, a web link carrying only a code is read as a group invite.
                val resolvedGroup = queryGroup.ifEmpty { pathTarget }.ifEmpty { queryCode }
                if (resolvedGroup.isNotEmpty()) {
                    return ParsedQrResult.Group(chatIdOrCode = resolvedGroup, inviteCode = queryCode)
                }
                // Query values take precedence over the path segments checked below. uid falls
                // back to profile=, and the username comes from u= then username=, each with one
                // leading @ removed.
                var uid = uri.getQueryParameter("uid")?.trim().orEmpty()
                if (uid.isEmpty()) uid = uri.getQueryParameter("profile")?.trim().orEmpty()
                var uname = uri.getQueryParameter("u")?.trim()?.removePrefix("@").orEmpty()
                if (uname.isEmpty()) uname = uri.getQueryParameter("username")?.trim()?.removePrefix("@").orEmpty()
                // Path-based variants: /u/{username}, /user/{username}, /card/{username}, /profile/{uid}
                val userIdx = pathSegs.indexOfFirst {
                    it.equals("u", ignoreCase = true) || it.equals("user", ignoreCase = true) ||
                        it.equals("card", ignoreCase = true)
                }
                // The path username is used only when no query parameter supplied one.
                if (userIdx >= 0 && userIdx + 1 < pathSegs.size) {
                    val seg = pathSegs[userIdx + 1].trim().removePrefix("@")
                    if (seg.isNotEmpty() && uname.isEmpty()) uname = seg
                }
                val pIdx = pathSegs.indexOfFirst { it.equals("profile", ignoreCase = true) }
                // A /profile/{seg} segment is used only when no uid came from the query. A segment
                // starting with @ becomes the username when none is set yet, so /profile/@ann
                // yields username ann.
                if (pIdx >= 0 && pIdx + 1 < pathSegs.size && uid.isEmpty()) {
                    val seg = pathSegs[pIdx + 1].trim()
                    if (seg.startsWith("@") && uname.isEmpty()) uname = seg.removePrefix("@")
                    else if (seg.isNotEmpty()) uid = seg
                }
                if (uid.isNotEmpty() || uname.isNotEmpty()) {
                    return ParsedQrResult.User(ParsedQrUser(uid = uid, username = uname))
                }
            } catch (_: Exception) {}
        }

        // Bare identifiers are matched by case-insensitive prefix, and the whole trimmed input is
        // kept as the id.
        if (input.startsWith("dlink_", ignoreCase = true)) {
            return ParsedQrResult.DesktopLink(sessionId = input)
        }
        // Only TKC- and TK- inputs count as invite codes, and they are upper-cased, so tkc-ab12
        // gives code TKC-AB12. comm_ and group_ ids leave inviteCode empty.
        if (input.startsWith("comm_", ignoreCase = true) || input.startsWith("TKC-", ignoreCase = true)) {
            val code = if (input.startsWith("TKC-", ignoreCase = true)) input.uppercase() else ""
            return ParsedQrResult.CommunityInvite(communityIdOrCode = input, inviteCode = code)
        }
        if (input.startsWith("group_", ignoreCase = true) || input.startsWith("TK-", ignoreCase = true)) {
            val code = if (input.startsWith("TK-", ignoreCase = true)) input.uppercase() else ""
            return ParsedQrResult.Group(chatIdOrCode = input, inviteCode = code)
        }
        // Input that matched nothing above goes to the user parser. That parser returns null only
        // for a bare @ or a custom user link that resolves to nothing.
        return parseUserQrPayload(input)?.let { ParsedQrResult.User(it) }
    }

    fun parseUserQrPayload(raw: String): ParsedQrUser? {
        val input = raw.trim()
        if (input.isEmpty()) return null
        if (input.startsWith("dorvefen://user", ignoreCase = true)) {
            return try {
                val uri = Uri.parse(input)
                val pathUid = uri.pathSegments.firstOrNull { it.isNotBlank() }.orEmpty()
                val queryUid = uri.getQueryParameter("uid")?.trim().orEmpty()
                val queryUsername = uri.getQueryParameter("u")?.trim()?.removePrefix("@").orEmpty()
                val resolvedUid = pathUid.ifEmpty { queryUid }
                if (resolvedUid.isEmpty() && queryUsername.isEmpty()) null
                else ParsedQrUser(uid = resolvedUid, username = queryUsername)
            } catch (_: Exception) {
                val clean = input.substringAfter("dorvefen://user/").substringBefore("?").trim()
                if (clean.isEmpty()) null else ParsedQrUser(uid = clean)
            }
        }
        if (input.startsWith("@")) {
            val uname = input.removePrefix("@").trim()
            return if (uname.isEmpty()) null else ParsedQrUser(username = uname)
        }
        return ParsedQrUser(uid = input, username = input)
    }

    // QR with error correction H and a quiet zone of 2 modules
    fun generateQrBitmap(content: String, size: Int = 512): Bitmap? {
        // Blank content returns null before ZXing is called. The bitmap takes its size from the
        // bit matrix rather than from size, because QRCodeWriter can return a larger matrix when
        // the code needs more modules than fit. Encode failures, such as content too long for
        // level H, are logged and give null.
        if (content.isBlank()) return null
        return try {
            val hints = mapOf(
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
                EncodeHintType.MARGIN to 2
            )
            val writer = QRCodeWriter()
            val bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size, hints)
            val w = bitMatrix.width
            val h = bitMatrix.height
            // Fill a pixel array and write it to the bitmap in one call
            val pixels = IntArray(w * h)
            val black = Color.BLACK
            val white = Color.WHITE
            for (y in 0 until h) {
                // Uses a row-major index with stride w, matching the stride passed to setPixels.
                val row = y * w
                for (x in 0 until w) {
                    pixels[row + x] = if (bitMatrix[x, y]) black else white
                }
            }
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
                setPixels(pixels, 0, w, 0, 0, w, h)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Copies ARGB pixels into a ZXing luminance source and tries a normal decode, then an inverted
     * one, returning the text or null. For example, a 1800x1200 bitmap gets scale 0.5 and is
     * decoded at 900x600. coerceAtLeast(1) stops a very thin image from scaling to zero width.
     */
    fun decodeQrFromBitmap(bitmap: Bitmap): String? {
        // Downscale large bitmaps to at most 900px on the longer side before decoding
        val source = if (maxOf(bitmap.width, bitmap.height) > 900) {
            val scale = 900f / maxOf(bitmap.width, bitmap.height)
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1),
                true
            )
        } else {
            bitmap
        }
        return try {
            val pixels = IntArray(source.width * source.height)
            source.getPixels(pixels, 0, source.width, 0, 0, source.width, source.height)
            val luminanceSource = RGBLuminanceSource(source.width, source.height, pixels)
            val reader = createQrReader()
            try {
                try {
                    reader.decodeWithState(BinaryBitmap(HybridBinarizer(luminanceSource))).text
                } catch (e: Exception) {
                    try {
                        // The inverted retry lets light-on-dark codes be read. Both attempts share
                        // one reader, which the finally block resets.
                        reader.decodeWithState(BinaryBitmap(HybridBinarizer(luminanceSource.invert()))).text
                    } catch (e2: Exception) {
                        null
                    }
                }
            } finally {
                reader.reset()
            }
        } catch (e: Exception) {
            null
        } finally {
            // Only the scaled copy made here is recycled; the caller's bitmap is left untouched.
            if (source !== bitmap) {
                try { source.recycle() } catch (_: Exception) {}
            }
        }
    }

    /**
     * Expects a luminance plane laid out row by row at exactly width bytes per row. The whole
     * frame is the crop area, and the final false means no horizontal flip. Non-positive sizes and
     * buffers shorter than width*height return null.
     */
    fun decodeQrFromYuv(yData: ByteArray, width: Int, height: Int): String? {
        // Decode the Y plane only, using the real width/height
        if (width <= 0 || height <= 0) return null
        if (yData.size < width * height) return null
        val reader = createQrReader()
        return try {
            // A constructor error ends the call with null, and the outer finally still resets the
            // reader.
            val source = try {
                PlanarYUVLuminanceSource(
                    yData,
                    width,
                    height,
                    0,
                    0,
                    width,
                    height,
                    false
                )
            } catch (e: Exception) {
                return null
            }
            try {
                reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
            } catch (e: Exception) {
                try {
                    // Uses the same normal-then-inverted retry as decodeQrFromBitmap.
                    reader.decodeWithState(BinaryBitmap(HybridBinarizer(source.invert()))).text
                } catch (e2: Exception) {
                    null
                }
            }
        } finally {
            reader.reset()
        }
    }

    /** Renders a shareable card with the QR code into the cache and returns its FileProvider uri. */
    fun saveQrSharePng(context: Context, qrBitmap: Bitmap, displayName: String, username: String): Uri? {
        // Draws a fixed 760x920 card: a 150px header band with a centred title, then the QR scaled
        // into a 500x500 square. The square sits at x 130 to 630, which centres it since (760 -
        // 500) / 2 = 130. The name, optional handle and caption follow at fixed baselines.
        val cardW = 760
        val cardH = 920
        return try {
            val card = Bitmap.createBitmap(cardW, cardH, Bitmap.Config.ARGB_8888)
            val c = Canvas(card)
            c.drawColor(Color.WHITE)
            val headerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#E53935") }
            c.drawRect(0f, 0f, cardW.toFloat(), 150f, headerPaint)
            val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = 42f
                typeface = Typeface.DEFAULT_BOLD
                textAlign = Paint.Align.CENTER
            }
            c.drawText("Pookie Chat", cardW / 2f, 94f, titlePaint)
            val qrRect = RectF(130f, 200f, 630f, 700f)
            c.drawBitmap(qrBitmap, null, qrRect, Paint(Paint.FILTER_BITMAP_FLAG))
            val namePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#14181D")
                textSize = 36f
                typeface = Typeface.DEFAULT_BOLD
                textAlign = Paint.Align.CENTER
            }
            // A blank display name is replaced by a default label.
            c.drawText(displayName.ifBlank { "Pookie User" }, cardW / 2f, 775f, namePaint)
            if (username.isNotBlank()) {
                val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.parseColor("#E53935")
                    textSize = 28f
                    typeface = Typeface.DEFAULT_BOLD
                    textAlign = Paint.Align.CENTER
                }
                // Adds one @ only when it is missing, so ann and @ann both print as @ann.
                val handle = if (username.startsWith("@")) username else "@$username"
                c.drawText(handle, cardW / 2f, 822f, handlePaint)
            }
            val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.GRAY
                textSize = 22f
                textAlign = Paint.Align.CENTER
            }
            c.drawText("Scan in Pookie Chat Scanner to view ID & start chatting", cardW / 2f, 874f, subPaint)
            // Every call writes to the same file name in the cache, so each new card replaces the
            // previous one at the same uri.
            val dir = File(context.cacheDir, "qr_shares").apply { mkdirs() }
            val file = File(dir, "dorvefen_my_qr.png")
            FileOutputStream(file).use { card.compress(Bitmap.CompressFormat.PNG, 100, it) }
            card.recycle()
            // The authority is the package name plus .fileprovider. If no provider with that
            // authority covers the cache directory, getUriForFile throws and the catch returns
            // null.
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Builds a new reader for each decode call, limited to QR_CODE, with TRY_HARDER enabling a
     * slower and more thorough search. Both decode functions reset it when they finish.
     */
    private fun createQrReader(): MultiFormatReader =
        MultiFormatReader().apply {
            setHints(
                mapOf(
                    DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                    DecodeHintType.TRY_HARDER to true
                )
            )
        }
}
