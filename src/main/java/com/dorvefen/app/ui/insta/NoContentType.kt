/*
 * Content-type function that returns null for every item, whatever it is.
 */
package com.dorvefen.app.ui.insta

object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
