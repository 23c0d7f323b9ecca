/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.dorvefen.app.ui

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = key(items[i])
}
