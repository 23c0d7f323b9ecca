/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.dorvefen.app.ui

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
