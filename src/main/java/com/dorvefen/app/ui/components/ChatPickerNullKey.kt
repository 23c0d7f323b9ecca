/*
 * A shared one-argument function that ignores its input and returns null.
 */
package com.dorvefen.app.ui.components

import kotlin.jvm.internal.Lambda

object ChatPickerNullKey : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
