/*
 * Sorts member profiles so those whose id is in the chat's group admin ids come first; admins tie
 * with each other, as do non-admins.
 */
package com.dorvefen.app.ui.components

import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.UserProfile
import kotlin.comparisons.compareValues

internal class AdminFirstComparator(private val liveChat: Chat) : Comparator<UserProfile> {
    override fun compare(a: UserProfile, b: UserProfile): Int = compareValues(
        !liveChat.groupAdminIds.contains(a.id), // false < true => admins first
        !liveChat.groupAdminIds.contains(b.id),
    )
}
