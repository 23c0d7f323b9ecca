/*
 * Derives an index's key from the index and its item.
 */
package com.dorvefen.app.ui

private class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) {
    operator fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
