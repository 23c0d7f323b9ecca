/*
 * A content-type function that returns null for every item.
 */
package com.dorvefen.app.ui

private class NoContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
