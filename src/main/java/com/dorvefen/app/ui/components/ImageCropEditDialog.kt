/*
 * Provides a full-screen Compose dialog for cropping a bitmap, with helpers for rotating,
 * mirroring, fitting and cropping bitmaps. The dialog keeps the edited bitmap and a crop rectangle
 * in fractions of that bitmap as state. Rotate, flip, reset and the aspect chips replace the
 * bitmap and then recompute or mirror the rectangle. computeFittedImageRect maps the bitmap onto
 * the screen so the overlay and drag handling share one coordinate space. On confirm,
 * cropBitmapNormalized turns the fractions into pixels on the current bitmap and passes the result
 * with the trimmed caption to onConfirm.
 */
package com.dorvefen.app.ui.components

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Flip
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dorvefen.app.ui.theme.DorvefenRed
import com.dorvefen.app.ui.theme.WhatsAppGreen
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Returns the input unchanged when it is already ARGB_8888; otherwise returns an immutable
 * ARGB_8888 copy. The !! throws if Bitmap.copy returns null. Every helper below runs its input
 * through this first, so later pixel operations always see the same config.
 */
fun ensureSoftwareArgbBitmap(source: Bitmap): Bitmap =
    if (source.config == Bitmap.Config.ARGB_8888) source
    else source.copy(Bitmap.Config.ARGB_8888, false)!!

/**
 * Bitmap.createBitmap with a matrix sizes the result to the transformed bounds, so width and
 * height swap: a 4000x3000 input gives a 3000x4000 output. The filter flag is true, so pixels are
 * resampled with bilinear filtering.
 */
fun rotateBitmap90(source: Bitmap): Bitmap {
    val safe = ensureSoftwareArgbBitmap(source)
    val m = Matrix().apply { postRotate(90f) }
    return Bitmap.createBitmap(safe, 0, 0, safe.width, safe.height, m, true)
}

/**
 * Scales x by -1 about the centre, mirroring left to right while keeping the size. createBitmap
 * then places the transformed bounds at the origin.
 */
fun flipBitmapHorizontal(source: Bitmap): Bitmap {
    val safe = ensureSoftwareArgbBitmap(source)
    val m = Matrix().apply {
        postScale(-1f, 1f, safe.width / 2f, safe.height / 2f)
    }
    return Bitmap.createBitmap(safe, 0, 0, safe.width, safe.height, m, true)
}

/**
 * Builds a centred crop whose pixel shape matches aspectRatio, in fractions of the image. Example:
 * a 4000x3000 image (imgRatio 1.333) with ratio 1 takes the first branch, so normH = 0.88 and
 * normW = 0.88 / 1.333 = 0.66. That gives 2640x2640 pixels and the rectangle (0.17, 0.06, 0.83,
 * 0.94).
 */
fun computeAspectCropRect(imageWidth: Int, imageHeight: Int, aspectRatio: Float?): NormalizedCropRect {
    // Any unusable input, including a null ratio, gives a fixed inset of 0.04 on each side. That
    // inset is square in fractions but not in pixels.
    if (imageWidth <= 0 || imageHeight <= 0 || aspectRatio == null || aspectRatio <= 0f) {
        return NormalizedCropRect(0.04f, 0.04f, 0.96f, 0.96f)
    }
    val imgRatio = imageWidth.toFloat() / imageHeight.toFloat()
    var normW: Float
    var normH: Float
    // Dividing by imgRatio converts the target ratio into fraction units. For a 3000x4000 image
    // (0.75) with ratio 1, the else branch gives normW = 0.88 and normH = 0.88 * 0.75 = 0.66,
    // again 2640x2640 pixels.
    if (imgRatio > aspectRatio) {
        // Image too wide — constrain by height
        normH = 0.88f
        // The clamp to 0.18..0.92 breaks the exact ratio on extreme images. A 10:1 image with
        // ratio 1 would need normW 0.088, which becomes 0.18, so the crop comes out wider than
        // square.
        normW = (aspectRatio * normH / imgRatio).coerceIn(0.18f, 0.92f)
    } else {
        // Image too tall (or equal) — constrain by width
        normW = 0.88f
        normH = (normW * imgRatio / aspectRatio).coerceIn(0.18f, 0.92f)
    }
    // Both sizes are at most 0.92, so the centred offset is already inside 0..1-size. The coerce
    // and coerceAtMost calls only keep right and bottom at or below 1.
    val left = ((1f - normW) / 2f).coerceIn(0f, 1f - normW)
    val top = ((1f - normH) / 2f).coerceIn(0f, 1f - normH)
    return NormalizedCropRect(left, top, (left + normW).coerceAtMost(1f), (top + normH).coerceAtMost(1f))
}

/**
 * Converts the fractional rectangle to pixels and copies that region. Example: for a 1000x800
 * image and the rectangle (0.1, 0.2, 0.6, 0.7), px = 100, py = 160, pw = 500 and ph = 400, which
 * gives a 500x400 bitmap.
 */
fun cropBitmapNormalized(source: Bitmap, cropRect: NormalizedCropRect): Bitmap {
    val safe = ensureSoftwareArgbBitmap(source)
    val w = safe.width.coerceAtLeast(1)
    val h = safe.height.coerceAtLeast(1)
    // The minimum crop is 24 px, or the shorter side when the image is smaller. A 10x10 image
    // gives 10, so any rectangle then returns the whole image.
    val minCropPx = minOf(w, h).coerceAtMost(24).coerceAtLeast(1)
    val left = cropRect.left.coerceIn(0f, 0.95f)
    val top = cropRect.top.coerceIn(0f, 0.95f)
    // Left and top are capped at 0.95, so left + 0.04 is at most 0.99 and these ranges are never
    // empty. An inverted or collapsed rectangle becomes a sliver 0.04 wide or tall.
    val right = cropRect.right.coerceIn(left + 0.04f, 1f)
    val bottom = cropRect.bottom.coerceIn(top + 0.04f, 1f)
    // Capping px at w - minCropPx keeps w - px at least minCropPx. The coerceIn for pw below
    // therefore always has a valid range, and the region stays inside the bitmap.
    val px = (w * left).roundToInt().coerceIn(0, (w - minCropPx).coerceAtLeast(0))
    val py = (h * top).roundToInt().coerceIn(0, (h - minCropPx).coerceAtLeast(0))
    // Width and height come from the fractional span and are clamped so the region never runs past
    // the right or bottom edge.
    val pw = ((right - left) * w).roundToInt().coerceIn(minCropPx, w - px)
    val ph = ((bottom - top) * h).roundToInt().coerceIn(minCropPx, h - py)
    return Bitmap.createBitmap(safe, px, py, pw, ph)
}

/**
 * Reproduces ContentScale.Fit with centre alignment. Example: a 1000x1600 container and a
 * 4000x3000 image give scale min(0.25, 0.533) = 0.25, a drawn size of 1000x750, and Rect(0, 425,
 * 1000, 1175). Zero sizes give Rect.Zero, which hides the overlay.
 */
private fun computeFittedImageRect(containerSize: IntSize, imageWidth: Int, imageHeight: Int): Rect {
    if (containerSize.width <= 0 || containerSize.height <= 0 || imageWidth <= 0 || imageHeight <= 0) {
        return Rect.Zero
    }
    val cw = containerSize.width.toFloat()
    val ch = containerSize.height.toFloat()
    val scale = min(cw / imageWidth, ch / imageHeight)
    val drawW = imageWidth * scale
    val drawH = imageHeight * scale
    val left = (cw - drawW) / 2f
    val top = (ch - drawH) / 2f
    return Rect(left, top, left + drawW, top + drawH)
}

/**
 * Full-screen image crop editor.
 *
 * Supports:
 * - Cropping within the displayed image.
 * - Aspect-ratio presets.
 * - 90° rotation.
 * - Horizontal flip.
 * - Optional caption field.
 * - Reset to original.
 *
 * Coordinate model:
 * - All crop coords stored as fractions (0..1) relative to the *image bitmap*, not the
 *   container. This keeps the crop math correct after rotation/flip and is independent of
 *   view size.
 *
 * On Done, calls [onConfirm] with the cropped [Bitmap] (soft ARGB_8888) and the trimmed caption.
 */
@Composable
fun ImageCropEditDialog(
    sourceBitmap: Bitmap,
    title: String = "Crop & Edit Photo",
    isCircularAvatar: Boolean = false,
    showCaptionField: Boolean = false,
    confirmLabel: String = "Done",
    onDismiss: () -> Unit,
    onConfirm: (Bitmap, String) -> Unit,
) {
    // usePlatformDefaultWidth = false lets the content fill the screen. With
    // decorFitsSystemWindows = false, the insets are applied by the status bar, navigation bar and
    // IME padding on the root column. Back presses and outside taps also call onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Keyed on sourceBitmap, so passing a new source discards rotations and flips. A source
        // that is not ARGB_8888 is converted once here.
        val workingBitmap = remember(sourceBitmap) { mutableStateOf(ensureSoftwareArgbBitmap(sourceBitmap)) }
        val aspectMode = remember(sourceBitmap, isCircularAvatar) {
            mutableStateOf(if (isCircularAvatar) CropAspectMode.SQUARE else CropAspectMode.FREE)
        }
        // Crop rectangle in normalized image coords (0..1). Initialized to a centered inset.
        val cropRect = remember(sourceBitmap, isCircularAvatar) {
            // Runs only when the keys change and reads the freshly remembered bitmap. Circular
            // avatars start with a square pixel crop; other images start with the fixed 0.04
            // inset.
            mutableStateOf(computeAspectCropRect(
                workingBitmap.value.width,
                workingBitmap.value.height,
                if (isCircularAvatar) 1f else null,
            ))
        }
        // These have no keys, so the caption and the measured size survive a change of source
        // bitmap.
        val captionText = remember { mutableStateOf("") }
        val containerSize = remember { mutableStateOf(IntSize.Zero) }
        val dragTarget = remember { mutableStateOf(CropDragTarget.NONE) }

        // Recomputed whenever the measured size or the bitmap changes. A rotation swaps the
        // bitmap's dimensions, so the fitted rectangle must follow it.
        val imageBounds = remember(containerSize.value, workingBitmap.value) {
            computeFittedImageRect(containerSize.value, workingBitmap.value.width, workingBitmap.value.height)
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF0B0F14))
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .testTag("image_crop_edit_dialog"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // ── Top bar ──
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF121820))
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The top-bar close button, the Cancel box below and the dialog's dismiss request
                // all call the same onDismiss.
                IconButton(onClick = onDismiss, modifier = Modifier.testTag("crop_cancel_button")) {
                    Icon(Icons.Default.Close, contentDescription = "Cancel", tint = Color.White)
                }
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Restores the original bitmap and default mode, then computes the crop from the
                // restored dimensions. The bitmap must be assigned first: after an odd number of
                // rotations the old dimensions are swapped. Unlike the initial state, the crop
                // uses the mode's own ratio.
                IconButton(
                    onClick = {
                        workingBitmap.value = ensureSoftwareArgbBitmap(sourceBitmap)
                        aspectMode.value = if (isCircularAvatar) CropAspectMode.SQUARE else CropAspectMode.FREE
                        cropRect.value = computeAspectCropRect(
                            workingBitmap.value.width,
                            workingBitmap.value.height,
                            aspectMode.value.ratio,
                        )
                    },
                    modifier = Modifier.testTag("crop_reset_button"),
                ) {
                    Icon(Icons.Default.Refresh, contentDescription = "Reset", tint = Color.White)
                }
            }

            // ── Image canvas ──
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(12.dp)
                    .onSizeChanged { containerSize.value = it }
                    .pointerInput(workingBitmap.value, aspectMode.value, imageBounds) {
                        // onSizeChanged and pointerInput come after the 12.dp padding, so both use
                        // the same inner space that the Image and Canvas fill. The gesture block
                        // restarts when its keys change because imageBounds is passed by value.
                        // The state holders are passed so the handler reads and writes the live
                        // values.
                        detectImageCropDrag(
                            imageBounds = imageBounds,
                            dragTarget = dragTarget,
                            cropRect = cropRect,
                            aspectMode = aspectMode,
                            workingBitmap = workingBitmap,
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                // ContentScale.Fit with the Image's default centre alignment matches
                // computeFittedImageRect. imageBounds is therefore where the bitmap actually
                // appears.
                Image(
                    bitmap = workingBitmap.value.asImageBitmap(),
                    contentDescription = "Photo to crop and edit",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )

                // Crop frame overlay
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // Skipped until the container is measured, because imageBounds is Rect.Zero
                    // before then.
                    val imgRect = imageBounds
                    if (imgRect.width > 0f && imgRect.height > 0f) {
                        // Fractions become screen pixels. With bounds Rect(0, 425, 1000, 1175) and
                        // the crop (0.17, 0.06, 0.83, 0.94), the edges are cl = 170, ct = 470, cr
                        // = 830 and cb = 1130: a 660x660 square on screen.
                        val cl = imgRect.left + cropRect.value.left * imgRect.width
                        val ct = imgRect.top + cropRect.value.top * imgRect.height
                        val cr = imgRect.left + cropRect.value.right * imgRect.width
                        val cb = imgRect.top + cropRect.value.bottom * imgRect.height
                        // This 10 px floor applies only to the border size and grid spacing. The
                        // dimming path and handles use the raw edges.
                        val cw = (cr - cl).coerceAtLeast(10f)
                        val ch = (cb - ct).coerceAtLeast(10f)

                        // Dim everything outside the crop using a clip path.
                        val clearPath = Path()
                        // A circular avatar clears an oval, so dimming covers the corners outside
                        // the circle. Otherwise it clears the crop rectangle.
                        if (isCircularAvatar) clearPath.addOval(Rect(cl, ct, cr, cb))
                        else clearPath.addRect(Rect(cl, ct, cr, cb))
                        val saved = drawContext.size
                        // The clip is set between save and restore inside try/finally, so it
                        // cannot leak into the border, grid and handles drawn afterwards. The draw
                        // size read before the clip is put back as well.
                        drawContext.canvas.save()
                        try {
                            // Difference removes the crop shape from the drawable area. The dark
                            // rectangle then shades only the image outside the selection.
                            drawContext.transform.clipPath(clearPath, ClipOp.Difference)
                            drawRect(
                                color = Color.Black.copy(alpha = 0.62f),
                                topLeft = imgRect.topLeft,
                                size = Size(imgRect.width, imgRect.height),
                            )
                        } finally {
                            drawContext.canvas.restore()
                            drawContext.size = saved
                        }

                        // Selection border
                        drawRect(
                            color = Color.White,
                            topLeft = Offset(cl, ct),
                            size = Size(cw, ch),
                            style = Stroke(width = 2.4f),
                        )
                        // For avatars, both the square border and an oval outline are drawn. The
                        // oval shows the region a round avatar keeps.
                        if (isCircularAvatar) {
                            drawOval(
                                color = Color.White.copy(alpha = 0.85f),
                                topLeft = Offset(cl, ct),
                                size = Size(cw, ch),
                                style = Stroke(width = 2f),
                            )
                        }

                        // Rule-of-thirds grid for framing help
                        val thirdW = cw / 3f
                        val thirdH = ch / 3f
                        for (i in 1..2) {
                            drawLine(Color.White.copy(alpha = 0.35f), Offset(cl + i * thirdW, ct), Offset(cl + i * thirdW, cb), strokeWidth = 1f)
                            drawLine(Color.White.copy(alpha = 0.35f), Offset(cl, ct + i * thirdH), Offset(cr, ct + i * thirdH), strokeWidth = 1f)
                        }

                        // Corner handles
                        val handleLen = 22f
                        // Handle length and stroke are in pixels, not dp. Each corner gets two 22
                        // px strokes meeting at that corner.
                        val stroke = 6f
                        val accent = Color(0xFFFF4D8D)
                        // Top-left
                        drawLine(accent, Offset(cl, ct), Offset(cl + handleLen, ct), strokeWidth = stroke)
                        drawLine(accent, Offset(cl, ct), Offset(cl, ct + handleLen), strokeWidth = stroke)
                        // Top-right
                        drawLine(accent, Offset(cr - handleLen, ct), Offset(cr, ct), strokeWidth = stroke)
                        drawLine(accent, Offset(cr, ct), Offset(cr, ct + handleLen), strokeWidth = stroke)
                        // Bottom-left
                        drawLine(accent, Offset(cl, cb - handleLen), Offset(cl, cb), strokeWidth = stroke)
                        drawLine(accent, Offset(cl, cb), Offset(cl + handleLen, cb), strokeWidth = stroke)
                        // Bottom-right
                        drawLine(accent, Offset(cr - handleLen, cb), Offset(cr, cb), strokeWidth = stroke)
                        drawLine(accent, Offset(cr, cb - handleLen), Offset(cr, cb), strokeWidth = stroke)
                    }
                }
            }

            // ── Bottom panel ──
            Surface(modifier = Modifier.fillMaxWidth(), color = Color(0xFF141B24)) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Row 1: aspect + rotate + flip
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Avatars offer only SQUARE and FREE; other uses list every CropAspectMode
                        // entry.
                        val modesToShow = if (isCircularAvatar) {
                            listOf(CropAspectMode.SQUARE, CropAspectMode.FREE)
                        } else CropAspectMode.entries
                        // Choosing a chip replaces the crop with a centred rectangle for that
                        // mode's ratio, discarding any manual adjustment.
                        modesToShow.forEach { mode ->
                            FilterChip(
                                selected = aspectMode.value == mode,
                                onClick = {
                                    aspectMode.value = mode
                                    cropRect.value = computeAspectCropRect(
                                        workingBitmap.value.width,
                                        workingBitmap.value.height,
                                        mode.ratio,
                                    )
                                },
                                label = {
                                    Text(
                                        mode.label,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                },
                                colors = FilterChipDefaults.filterChipColors(
                                    labelColor = Color(0xFFD0D8E2),
                                    selectedContainerColor = DorvefenRed,
                                    selectedLabelColor = Color.White,
                                ),
                            )
                        }
                        Spacer(Modifier.weight(1f))
                        // Fractions do not carry over after a 90° turn because the axes swap. The
                        // crop is therefore recomputed from the rotated dimensions rather than
                        // transformed.
                        IconButton(
                            onClick = {
                                val rotated = rotateBitmap90(workingBitmap.value)
                                workingBitmap.value = rotated
                                // reset crop to a centered aspect-safe region after rotate
                                cropRect.value = computeAspectCropRect(
                                    rotated.width, rotated.height, aspectMode.value.ratio,
                                )
                            },
                            modifier = Modifier
                                .size(42.dp)
                                .background(Color(0xFF1F2A36), CircleShape)
                                .testTag("crop_rotate_button"),
                        ) { Icon(Icons.Default.RotateRight, contentDescription = "Rotate", tint = Color.White) }
                        // After the mirror, the same pixels sit at x' = 1 - x, so swapping and
                        // mirroring the edges keeps the crop over the same content. Example: left
                        // 0.1 and right 0.4 become left 0.6 and right 0.9. cropRect is read before
                        // it is reassigned.
                        IconButton(
                            onClick = {
                                workingBitmap.value = flipBitmapHorizontal(workingBitmap.value)
                                // Mirror the crop rect horizontally so it stays on same visual region
                                cropRect.value = NormalizedCropRect(
                                    left = (1f - cropRect.value.right).coerceIn(0f, 1f),
                                    top = cropRect.value.top,
                                    right = (1f - cropRect.value.left).coerceIn(0f, 1f),
                                    bottom = cropRect.value.bottom,
                                )
                            },
                            modifier = Modifier
                                .size(42.dp)
                                .background(Color(0xFF1F2A36), CircleShape)
                                .testTag("crop_flip_button"),
                        ) { Icon(Icons.Default.Flip, contentDescription = "Flip", tint = Color.White) }
                    }

                    // Optional caption
                    if (showCaptionField) {
                        // When this field is hidden, nothing edits captionText, so confirm passes
                        // its initial value.
                        OutlinedTextField(
                            value = captionText.value,
                            onValueChange = { captionText.value = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("crop_caption_input"),
                            placeholder = { Text("Add a caption") },
                            singleLine = true,
                            shape = RoundedCornerShape(22.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = Color.White,
                                unfocusedTextColor = Color.White,
                                focusedContainerColor = Color(0xFF1B2430),
                                unfocusedContainerColor = Color(0xFF1B2430),
                                focusedBorderColor = WhatsAppGreen,
                                unfocusedBorderColor = Color(0xFF2E3A48),
                            ),
                        )
                    }

                    // Row: cancel / done
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A plain clickable box that calls onDismiss, the same as the top-bar
                        // close button.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(46.dp)
                                .border(1.dp, Color(0xFF334155), RoundedCornerShape(14.dp))
                                .clickable(onClick = onDismiss),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("Cancel", color = Color(0xFFE2E8F0), fontWeight = FontWeight.SemiBold)
                        }
                        // Crops the working bitmap, with rotations and flips already applied, in
                        // that bitmap's own fractions, then passes the trimmed caption. The dialog
                        // does not close itself; it stays composed until the caller stops showing
                        // it.
                        Button(
                            onClick = {
                                val cropped = cropBitmapNormalized(workingBitmap.value, cropRect.value)
                                onConfirm(cropped, captionText.value.trim())
                            },
                            modifier = Modifier
                                .weight(1.4f)
                                .height(46.dp)
                                .testTag("crop_confirm_button"),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = WhatsAppGreen),
                        ) {
                            Icon(
                                imageVector = Icons.Default.Check,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = Color.White,
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(confirmLabel, color = Color.White, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}
