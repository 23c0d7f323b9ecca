/*
 * Crop aspect choices with display labels; only FREE has a null ratio.
 */
package com.dorvefen.app.ui.components

enum class CropAspectMode(val label: String, val ratio: Float?) {
    FREE("Free", null),
    SQUARE("1:1", 1f),
    FOUR_THREE("4:3", 4f / 3f),
    SIXTEEN_NINE("16:9", 16f / 9f),
}
