package com.dorvefen.app.ui

/**
 * An index outside items throws rather than yielding null.
 */
class IndexedItemType<T>(
    private val items: List<T>
) : (Int) -> Any? {
    // The item is still read (and bounds-checked), but every item shares the null content type.
    override operator fun invoke(index: Int): Any? = items[index].let { null }
}
