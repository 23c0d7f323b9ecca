/*
 * Turns an index into the key of items[index]; an out-of-range index throws.
 */
package com.dorvefen.app.ui.insta

class ItemKeyLookup(
    private val items: List<Any?>,
    private val key: (Any?) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
