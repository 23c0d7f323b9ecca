package com.dorvefen.app.ui

class IndexedItemKey<T>(
    private val items: List<T>,
    private val key: (Int, T) -> Any
) : (Int) -> Any {
    /**
     * An index outside items throws here; the key gets both index and item.
     */
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
