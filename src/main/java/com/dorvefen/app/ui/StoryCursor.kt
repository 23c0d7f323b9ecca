/*
 * Holds a pair of indexes: a queue position and a story position.
 */
package com.dorvefen.app.ui

data class StoryCursor(
    val queueIndex: Int,
    val storyIndex: Int,
)
