package com.dorvefen.app.ui.components

// Items have no content type; the index is still read from the list.
internal class DefaultContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here rather than quietly yielding null.
        items[index]
        return null
    }
}
