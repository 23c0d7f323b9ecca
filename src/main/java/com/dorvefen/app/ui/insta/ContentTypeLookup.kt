/*
 * Maps a list index to the content type of items[index], via contentType.
 */
package com.dorvefen.app.ui.insta

class ContentTypeLookup(
    private val items: List<Any?>,
    private val contentType: (Any?) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
