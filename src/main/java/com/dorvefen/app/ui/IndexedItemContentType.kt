/*
 * Maps a list index to the content type of the item at that position.
 */
package com.dorvefen.app.ui

class IndexedItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
                override fun invoke(index: Int): Any? = contentType(items[index])
            
}
