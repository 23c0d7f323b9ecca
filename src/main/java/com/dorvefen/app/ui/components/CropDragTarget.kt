/*
 * Enumerates crop drag targets: none, a move, or one of four corners.
 */
package com.dorvefen.app.ui.components

internal enum class CropDragTarget {
    NONE,
    MOVE,
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
}
