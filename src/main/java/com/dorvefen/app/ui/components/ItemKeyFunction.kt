package com.dorvefen.app.ui.components

// Maps a list index to the item key produced by the given key function.
internal class ItemKeyFunction<T>(
    private val key: (index: Int, item: T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * An index outside items throws. The key function also receives the index.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
