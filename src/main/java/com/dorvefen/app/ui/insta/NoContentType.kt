package com.dorvefen.app.ui.insta

/**
 * Ignores its argument and always returns null for any item.
 */
object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
