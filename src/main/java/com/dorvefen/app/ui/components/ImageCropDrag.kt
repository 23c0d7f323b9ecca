/*
 * Turns drag gestures over a displayed image into edits of a crop rectangle kept in normalized
 * 0..1 image coordinates. At drag start the touch is mapped against the crop's on-screen corners
 * and body through imageBounds, and the chosen CropDragTarget is stored in shared state. Each
 * later drag step reads that target to either translate the rectangle or move one corner while the
 * opposite corner stays put. End or cancel resets the target to NONE. When the aspect mode has a
 * ratio, corner drags adjust height and width to hold that ratio in bitmap pixels.
 */
package com.dorvefen.app.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.hypot

/**
 * All results go out through the passed MutableState holders, and imageBounds is the screen
 * rectangle the bitmap occupies, fixed for the life of this gesture loop.
 */
internal suspend fun PointerInputScope.detectImageCropDrag(
    imageBounds: Rect,
    dragTarget: MutableState<CropDragTarget>,
    cropRect: MutableState<NormalizedCropRect>,
    aspectMode: MutableState<CropAspectMode>,
    workingBitmap: MutableState<Bitmap>,
) {
    detectDragGestures(
        onDragStart = { start ->
            if (imageBounds.width <= 0f || imageBounds.height <= 0f) {
                // A zero-size image area makes the normalized mapping meaningless, so no handle is
                // picked, and onDrag returns early on the same check.
                dragTarget.value = CropDragTarget.NONE
                return@detectDragGestures
            }
            val left = imageBounds.left + cropRect.value.left * imageBounds.width
            val top = imageBounds.top + cropRect.value.top * imageBounds.height
            val right = imageBounds.left + cropRect.value.right * imageBounds.width
            val bottom = imageBounds.top + cropRect.value.bottom * imageBounds.height
            val handle = 46f
            // Corner handles win over moving the whole crop area.
            val target = when {
                // Corners are tested in this fixed order within a 46-pixel radius, so on a crop
                // small enough for the radii to overlap, top-left wins over top-right, and so on
                // down to bottom-right.
                hypot(start.x - left, start.y - top) <= handle -> CropDragTarget.TOP_LEFT
                hypot(start.x - right, start.y - top) <= handle -> CropDragTarget.TOP_RIGHT
                hypot(start.x - left, start.y - bottom) <= handle -> CropDragTarget.BOTTOM_LEFT
                hypot(start.x - right, start.y - bottom) <= handle -> CropDragTarget.BOTTOM_RIGHT
                // The body hit area reaches 16 pixels past each edge; a touch outside it and the
                // corner radii gives NONE, and the drag leaves the crop unchanged.
                start.x in (left - 16f)..(right + 16f) && start.y in (top - 16f)..(bottom + 16f) -> CropDragTarget.MOVE
                else -> CropDragTarget.NONE
            }
            dragTarget.value = target
        },
        onDragCancel = { dragTarget.value = CropDragTarget.NONE },
        onDragEnd = { dragTarget.value = CropDragTarget.NONE },
        onDrag = { change, dragAmount ->
            change.consume()
            if (imageBounds.width <= 0f || imageBounds.height <= 0f) return@detectDragGestures

            val dx = dragAmount.x / imageBounds.width
            val dy = dragAmount.y / imageBounds.height
            val minSize = 0.14f
            val ratio = aspectMode.value.ratio
            val bitmapRatio = workingBitmap.value.width.toFloat() /
                workingBitmap.value.height.coerceAtLeast(1)

            cropRect.value =
                when (dragTarget.value) {
                    // Translation keeps width and height and clamps the origin so the rectangle
                    // stays inside 0..1; for example, left 0.7, width 0.3 and dx 0.1 give 0.8,
                    // which is clamped back to 0.7.
                    CropDragTarget.MOVE -> {
                        val width = cropRect.value.width
                        val height = cropRect.value.height
                        val newLeft = (cropRect.value.left + dx).coerceIn(0f, 1f - width)
                        val newTop = (cropRect.value.top + dy).coerceIn(0f, 1f - height)
                        NormalizedCropRect(newLeft, newTop, newLeft + width, newTop + height)
                    }

                    CropDragTarget.TOP_LEFT -> {
                        // The dragged edge cannot come closer than minSize (0.14) to the fixed
                        // opposite edge: with right at 0.5, left stops at 0.36.
                        var left = (cropRect.value.left + dx).coerceIn(0f, cropRect.value.right - minSize)
                        var top = (cropRect.value.top + dy).coerceIn(0f, cropRect.value.bottom - minSize)
                        if (ratio != null) {
                            val width = cropRect.value.right - left
                            // This is the normalized height that gives the target pixel ratio: a
                            // 2000x1000 bitmap (bitmapRatio 2), ratio 1 and width 0.3 give 0.3*2/1
                            // = 0.6, clamped so top stays at or above 0.
                            val targetHeight = (width * bitmapRatio / ratio).coerceIn(minSize, cropRect.value.bottom)
                            top = cropRect.value.bottom - targetHeight
                            // Width is recomputed from the possibly clamped height so the pair
                            // still matches the ratio; unclamped, it returns the same 0.3.
                            val correctedWidth = (ratio * targetHeight / bitmapRatio).coerceIn(minSize, cropRect.value.right)
                            left = cropRect.value.right - correctedWidth
                        }
                        NormalizedCropRect(left, top, cropRect.value.right, cropRect.value.bottom)
                    }

                    CropDragTarget.TOP_RIGHT -> {
                        // This follows the TOP_LEFT scheme, but with the left and bottom edges
                        // fixed, so the right edge is bounded by 1.
                        var right = (cropRect.value.right + dx).coerceIn(cropRect.value.left + minSize, 1f)
                        var top = (cropRect.value.top + dy).coerceIn(0f, cropRect.value.bottom - minSize)
                        if (ratio != null) {
                            val width = right - cropRect.value.left
                            val targetHeight = (width * bitmapRatio / ratio).coerceIn(minSize, cropRect.value.bottom)
                            top = cropRect.value.bottom - targetHeight
                            val correctedWidth = (ratio * targetHeight / bitmapRatio).coerceIn(minSize, 1f - cropRect.value.left)
                            right = cropRect.value.left + correctedWidth
                        }
                        NormalizedCropRect(cropRect.value.left, top, right, cropRect.value.bottom)
                    }

                    CropDragTarget.BOTTOM_LEFT -> {
                        var left = (cropRect.value.left + dx).coerceIn(0f, cropRect.value.right - minSize)
                        // Bottom corners grow downward from the fixed top, so height is bounded by
                        // 1 minus top instead of by bottom.
                        var bottom = (cropRect.value.bottom + dy).coerceIn(cropRect.value.top + minSize, 1f)
                        if (ratio != null) {
                            val width = cropRect.value.right - left
                            val targetHeight = (width * bitmapRatio / ratio).coerceIn(minSize, 1f - cropRect.value.top)
                            bottom = cropRect.value.top + targetHeight
                            val correctedWidth = (ratio * targetHeight / bitmapRatio).coerceIn(minSize, cropRect.value.right)
                            left = cropRect.value.right - correctedWidth
                        }
                        NormalizedCropRect(left, cropRect.value.top, cropRect.value.right, bottom)
                    }

                    CropDragTarget.BOTTOM_RIGHT -> {
                        var right = (cropRect.value.right + dx).coerceIn(cropRect.value.left + minSize, 1f)
                        var bottom = (cropRect.value.bottom + dy).coerceIn(cropRect.value.top + minSize, 1f)
                        if (ratio != null) {
                            val width = right - cropRect.value.left
                            val targetHeight = (width * bitmapRatio / ratio).coerceIn(minSize, 1f - cropRect.value.top)
                            bottom = cropRect.value.top + targetHeight
                            val correctedWidth = (ratio * targetHeight / bitmapRatio).coerceIn(minSize, 1f - cropRect.value.left)
                            right = cropRect.value.left + correctedWidth
                        }
                        NormalizedCropRect(cropRect.value.left, cropRect.value.top, right, bottom)
                    }

                    // Without a picked target, the current rectangle is kept.
                    CropDragTarget.NONE -> cropRect.value
                }
        },
    )
}
