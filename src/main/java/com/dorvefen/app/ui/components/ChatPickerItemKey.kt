/*
 * Turns a key function that works on items into one that works on indexes, over a fixed item list.
 */
package com.dorvefen.app.ui.components

import kotlin.jvm.internal.Lambda

class ChatPickerItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Lambda<Any>(1), (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
