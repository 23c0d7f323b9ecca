/*
 * Pairs an icon vector, a text label and an accent color as one value.
 */
package com.dorvefen.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class OrbitCategoryItem(val icon: ImageVector, val label: String, val accent: Color)
