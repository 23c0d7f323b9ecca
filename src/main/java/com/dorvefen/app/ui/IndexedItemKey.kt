/*
 * Maps a list index to the key of the item at that position.
 */
package com.dorvefen.app.ui

class IndexedItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
                override fun invoke(index: Int): Any? = key(items[index])
            
}
