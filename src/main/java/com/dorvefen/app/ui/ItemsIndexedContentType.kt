package com.dorvefen.app.ui

private class ItemsIndexedContentType(
    private val items: List<Any?>
) {
    operator fun invoke(index: Int): Any? {
        // Still throws for an out-of-range index, though the item is unused.
        items[index]
        // No content type is set for these items
        return null
    }
}
