/*
 * Puts featured posts first, because the swapped arguments sort true before false.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.InstaPost

internal class FeaturedDescendingComparator : Comparator<InstaPost> {
    override fun compare(a: InstaPost, b: InstaPost): Int {
        return compareValues(b.isFeatured, a.isFeatured)
    }
}
