/*
 * Key function that returns null for every item, whatever it holds.
 */
package com.dorvefen.app.ui

object NullItemKey : (Any?) -> Nothing? {
                override fun invoke(it: Any?) = null
            
}
