/*
 * Turns a content-type function that works on items into one that works on indexes, by looking up
 * the item at that position.
 */
package com.dorvefen.app.ui.components

import kotlin.jvm.internal.Lambda

class ChatPickerContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
