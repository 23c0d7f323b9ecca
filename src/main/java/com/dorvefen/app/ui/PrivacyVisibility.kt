package com.dorvefen.app.ui

import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.StatusStory
import com.dorvefen.app.model.UserProfile

/** Whether [user] and I share a direct chat, which makes me one of their contacts. */
internal fun isContactOf(user: UserProfile, myChats: List<Chat>): Boolean = myChats.any { !it.isGroup && user.id in it.participantIds }

/**
 * Whether [viewerId] sees what one of this user's privacy settings guards (last seen, profile photo,
 * about): [setting] is "Everyone", "My contacts", "My contacts except..." (all contacts but [except])
 * or "Nobody".
 */
internal fun UserProfile.showsTo(setting: String, except: List<String>, viewerId: String, isContact: Boolean): Boolean = when (setting) {
    "Everyone" -> true
    "My contacts" -> isContact
    "My contacts except..." -> isContact && viewerId !in except
    else -> false
}

/**
 * The statuses I see: mine, the app's official ones, and another user's where their status privacy
 * lets me (it has no except list; an author not loaded yet has the default, "My contacts").
 */
internal fun List<StatusStory>.visibleTo(myUid: String, users: List<UserProfile>, myChats: List<Chat>): List<StatusStory> = filter { s ->
    val author = users.firstOrNull { it.id == s.userId } ?: UserProfile(id = s.userId)
    s.userId == myUid || s.isOfficial || author.showsTo(author.privacyStatus, emptyList(), myUid, isContactOf(author, myChats))
}
