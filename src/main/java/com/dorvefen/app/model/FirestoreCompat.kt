/*
 * Turns Firestore document snapshots and raw field maps into the app's model objects without
 * letting odd field types or a failed mapping throw. Each toXCompat extension returns null for a
 * missing document and then tries the SDK's reflective toObject through safeToObject. When that
 * fails, it builds the model from the raw map with the safeAny coercers, either inline or through
 * a parseXFromMap function. A mapped object, and for some types the map-built one too, then gets a
 * patch pass: it takes its id from the snapshot where the type has one, swaps null collections for
 * empty ones, and re-reads timestamps and booleans from the raw data. Dual-key booleans resolve
 * from a canonical key, then a legacy key, then a default.
 */
package com.dorvefen.app.model

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import java.util.Date
import kotlin.math.abs

/**
 * Log tag for the warning that safeToObject writes when reflective mapping fails.
 */
private const val COMPAT_TAG = "FirestoreCompat"

/**
 * Picks the first non-null of the canonical value, the legacy value and the fallback, so an
 * explicit false under the canonical key beats true under the legacy key. For example, (false,
 * true, true) gives false, (null, true, false) gives true and (null, null, true) gives true.
 */
internal fun resolveFirestoreBool(canonicalValue: Boolean?, legacyValue: Boolean?, fallback: Boolean): Boolean =
    canonicalValue ?: legacyValue ?: fallback

// Prefers the canonical field, then the legacy one, then the fallback.
private inline fun DocumentSnapshot.boolCompat(canonicalKey: String, legacyKey: String, fallback: Boolean): Boolean =
    resolveFirestoreBool(safeAnyBool(safeField(canonicalKey)), safeAnyBool(safeField(legacyKey)), fallback)

/**
 * Returns null instead of throwing when the snapshot's get fails for the key, so boolCompat treats
 * an unreadable field like an absent one and moves on to the legacy key or the fallback.
 */
private inline fun DocumentSnapshot.safeField(key: String): Any? =
    try { get(key) } catch (_: Throwable) { null }

/**
 * Wraps the SDK's reflective mapping. Any Throwable, such as a stored type that does not fit a
 * model property, is logged with the class's simple name and the document id and turned into null.
 * Every toXCompat caller reads this null as the signal to build the model from the raw map
 * instead.
 */
private fun <T> DocumentSnapshot.safeToObject(clazz: Class<T>): T? =
    try { toObject(clazz) } catch (t: Throwable) {
        Log.w(COMPAT_TAG, "Fallback map deserialization for ${clazz.simpleName}($id): ${t.message}")
        // Returning null instead of rethrowing keeps the mapping failure from reaching the caller
        // and lets the map-based path take over.
        null
    }

/**
 * Strings pass through unchanged, and numbers and booleans are turned into strings (5 gives "5",
 * true gives "true"). Null, lists, maps, timestamps and other types give the fallback. A stored
 * empty string is returned as is, which is why some callers add ifBlank after this.
 */
fun safeAnyString(value: Any?, fallback: String = ""): String = when (value) {
    null -> fallback
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> fallback
}

/**
 * Returns null, not false, when the value cannot be read as a boolean, so resolveFirestoreBool and
 * the ?: defaults can still tell missing from false. Numbers are true when their toInt is
 * non-zero: 2 gives true, while 0.4 truncates to 0 and gives false. Strings are trimmed and
 * lowercased, then matched against true/1/yes or false/0/no, so " YES " is true and "maybe" is
 * null.
 */
fun safeAnyBool(value: Any?): Boolean? = when (value) {
    null -> null
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> when (value.trim().lowercase()) {
        "true", "1", "yes" -> true
        "false", "0", "no" -> false
        else -> null
    }
    else -> null
}

/**
 * Converts to Long, truncating toward zero. NaN or infinite Double and Float values fail the abs
 * check and give the fallback; finite values convert, and Kotlin clamps values beyond the Long
 * range to its limits. Strings try an exact integer parse first, then a decimal parse: " 42 "
 * gives 42, "42.9" gives 42, "1e3" gives 1000, and "NaN" or "abc" give the fallback.
 */
fun safeAnyLong(value: Any?, fallback: Long = 0L): Long = when (value) {
    is Long -> value
    is Int -> value.toLong()
    is Double -> if (abs(value) <= Double.MAX_VALUE) value.toLong() else fallback
    is Float -> if (abs(value) <= Float.MAX_VALUE) value.toLong() else fallback
    is Number -> value.toLong()
    is String -> value.trim().toLongOrNull()
        ?: value.trim().toDoubleOrNull()?.takeIf { abs(it) <= Double.MAX_VALUE }?.toLong()
        ?: fallback
    else -> fallback
}

/**
 * Reuses safeAnyLong and then clamps into the Int range instead of wrapping. So 3_000_000_000
 * becomes Int.MAX_VALUE rather than a negative number, and "7.8" becomes 7.
 */
fun safeAnyInt(value: Any?, fallback: Int = 0): Int =
    safeAnyLong(value, fallback.toLong()).coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()

/**
 * Every numeric type and every decimal string such as "2.5" or " -1 " becomes a Double. Other
 * types and unparseable strings give the fallback.
 */
fun safeAnyDouble(value: Any?, fallback: Double = 0.0): Double {
    val parsed = when (value) {
        is Double -> value
        is Float -> value.toDouble()
        is Number -> value.toDouble()
        is String -> value.trim().toDoubleOrNull() ?: fallback
        else -> fallback
    }

    // The abs comparison is false for NaN and both infinities, so "NaN", "Infinity" or a stored
    // infinite double all resolve to the fallback. Finite values pass through unchanged.
    return if (abs(parsed) <= Double.MAX_VALUE) parsed else fallback
}

fun safeAnyFloat(value: Any?, fallback: Float = 0f): Float {
    // Parsing goes through safeAnyDouble, so the same type and string rules apply before
    // narrowing.
    val parsed = safeAnyDouble(value, fallback.toDouble()).toFloat()
    // A finite double above Float.MAX_VALUE, such as 1e39, becomes Float infinity on toFloat; this
    // check returns the fallback instead of an infinite float.
    return if (abs(parsed) <= Float.MAX_VALUE) parsed else fallback
}

/**
 * Accepts a Timestamp, a Date, a number, an integer string, or a map of seconds and nanoseconds;
 * anything else, including a decimal string like "1.5", gives the fallback. The default
 * Timestamp.now() is evaluated on each call that uses it, so a missing field gets the time of
 * parsing.
 */
fun safeAnyTimestamp(value: Any?, fallback: Timestamp = Timestamp.now()): Timestamp = when (value) {
    is Timestamp -> value
    is Date -> Timestamp(value)
    is Number -> {
        // Fractional numbers are truncated here, so 1.9 is read as 1 second.
        val raw = value.toLong()
        // Large values are taken as epoch milliseconds, smaller ones as epoch seconds.
        when {
            // Zero and negative numbers collapse to the epoch instead of a time before it, and
            // safeAnyTimestampOrNull then treats that as missing.
            raw <= 0L -> Timestamp(0, 0)
            // On the millisecond path, 12_345_678_901_234 gives 12_345_678_901 seconds and 234 *
            // 1_000_000 = 234_000_000 nanoseconds. The coerceIn keeps nanoseconds inside the range
            // a Timestamp accepts. Values up to 10_000_000_000 take the next branch as whole
            // seconds with zero nanoseconds.
            raw > 10_000_000_000L -> Timestamp(raw / 1000L, ((raw % 1000L) * 1_000_000L).toInt().coerceIn(0, 999_999_999))
            else -> Timestamp(raw, 0)
        }
    }
    is String -> value.trim().toLongOrNull()?.let { safeAnyTimestamp(it, fallback) } ?: fallback
    is Map<*, *> -> {
        // Reads both the plain and the underscore-prefixed key spellings. Long.MIN_VALUE marks an
        // absent or unreadable seconds value, so such a map gives the fallback instead of a
        // timestamp at second zero.
        val seconds = safeAnyLong(value["seconds"] ?: value["_seconds"], Long.MIN_VALUE)
        // Missing nanoseconds count as 0, and the value is clamped into 0..999_999_999. So
        // {"seconds": 5, "nanoseconds": -3} gives 5 seconds and 0 nanoseconds.
        val nanos = safeAnyInt(value["nanoseconds"] ?: value["_nanoseconds"], 0).coerceIn(0, 999_999_999)
        if (seconds == Long.MIN_VALUE) fallback else Timestamp(seconds, nanos)
    }
    else -> fallback
}

// An epoch-zero result counts as missing unless the value already was a Timestamp.
fun safeAnyTimestampOrNull(value: Any?): Timestamp? {
    // A missing field is null right away, never the epoch.
    if (value == null) return null
    // Epoch zero is the fallback, so unparseable input, a non-positive number and a real epoch all
    // land on the same sentinel checked below. For example, "abc", 0 and -5 all give null.
    val resolved = safeAnyTimestamp(value, Timestamp(0, 0))
    return if (resolved.seconds == 0L && resolved.nanoseconds == 0) {
        if (value is Timestamp) resolved else null
    } else {
        resolved
    }
}

/**
 * Keeps the order and duplicates of the source list. Empty strings, nulls, maps and other
 * non-scalar elements are dropped, while numbers and booleans become strings, so ["a", "", 3,
 * null, true] gives ["a", "3", "true"]. A value that is not iterable, even a single string, gives
 * an empty list.
 */
fun safeAnyStringList(value: Any?): List<String> = when (value) {
    is Iterable<*> -> value.mapNotNull {
        when (it) {
            is String -> it.takeIf(String::isNotEmpty)
            is Number, is Boolean -> it.toString()
            else -> null
        }
    }
    else -> emptyList()
}

/**
 * Keys go through toString and are skipped when null or empty. Values go through safeAnyString, so
 * a null value is kept as "" rather than dropped. Two keys that print the same, such as 1 and "1",
 * collapse into one entry, and the later value wins.
 */
fun safeAnyStringMap(value: Any?): Map<String, String> = when (value) {
    is Map<*, *> -> buildMap {
        value.forEach { (k, v) ->
            val key = k?.toString().orEmpty()
            if (key.isNotEmpty()) put(key, safeAnyString(v))
        }
    }
    else -> emptyMap()
}

/**
 * Unlike safeAnyStringMap, this drops entries with a null value. A non-null value that cannot be
 * read as a number is kept as 0, so {"a": null, "b": "x", "c": "7"} gives {"b": 0, "c": 7}.
 */
fun safeAnyLongMap(value: Any?): Map<String, Long> = when (value) {
    is Map<*, *> -> buildMap {
        value.forEach { (k, v) ->
            val key = k?.toString().orEmpty()
            if (key.isNotEmpty() && v != null) put(key, safeAnyLong(v))
        }
    }
    else -> emptyMap()
}

/**
 * Builds a user from the raw map when reflective mapping fails. Each field is read on its own, so
 * one malformed field only drops to its own default and leaves the others intact.
 */
internal fun parseUserProfileFromMap(docId: String, data: Map<String, Any?>): UserProfile {
    // Blocked ids come from both keys and are merged below with the blockedUsers entries first.
    // For example, ["a", "b"] plus legacy ["b", "c"] gives ["a", "b", "c"].
    val legacyBlocked = safeAnyStringList(data["blockedUserIds"])
    val primaryBlocked = safeAnyStringList(data["blockedUsers"])
    // Privacy settings default to fixed labels and isMapLocationShared defaults to true. lastSeen
    // defaults to the epoch while createdAt defaults to now, and lastBackupTime stays null when
    // absent or unusable. Followers and following each merge two keys the same way as the blocked
    // ids.
    return UserProfile(
        id = docId,
        username = safeAnyString(data["username"]),
        usernameLocked = safeAnyBool(data["usernameLocked"]) ?: false,
        displayName = safeAnyString(data["displayName"]),
        phoneNumber = safeAnyString(data["phoneNumber"]),
        email = safeAnyString(data["email"]),
        canonicalEmail = safeAnyString(data["canonicalEmail"]),
        age = safeAnyInt(data["age"]),
        dob = safeAnyString(data["dob"]),
        gender = safeAnyString(data["gender"]),
        pookieCardType = safeAnyString(data["pookieCardType"]).ifBlank { "GOLDEN" },
        photoUrl = safeAnyString(data["photoUrl"]),
        fcmToken = safeAnyString(data["fcmToken"]),
        status = safeAnyString(data["status"], "Online"),
        about = safeAnyString(data["about"], "Hey there! I am using Pookie Chat."),
        isOnline = resolveFirestoreBool(safeAnyBool(data["isOnline"]), safeAnyBool(data["online"]), false),
        isAdmin = resolveFirestoreBool(safeAnyBool(data["isAdmin"]), safeAnyBool(data["admin"]), false),
        isVerified = resolveFirestoreBool(safeAnyBool(data["isVerified"]), safeAnyBool(data["verified"]), false),
        isBanned = resolveFirestoreBool(safeAnyBool(data["isBanned"]), safeAnyBool(data["banned"]), false),
        twoStepPin = safeAnyString(data["twoStepPin"]),
        twoStepEnabled = safeAnyBool(data["twoStepEnabled"]) ?: false,
        securityNotifications = safeAnyBool(data["securityNotifications"]) ?: true,
        readReceiptsEnabled = safeAnyBool(data["readReceiptsEnabled"]) ?: true,
        privacyLastSeen = safeAnyString(data["privacyLastSeen"], "Everyone"),
        privacyLastSeenExcept = safeAnyStringList(data["privacyLastSeenExcept"]),
        privacyProfilePhoto = safeAnyString(data["privacyProfilePhoto"], "Everyone"),
        privacyProfilePhotoExcept = safeAnyStringList(data["privacyProfilePhotoExcept"]),
        privacyAbout = safeAnyString(data["privacyAbout"], "Everyone"),
        privacyAboutExcept = safeAnyStringList(data["privacyAboutExcept"]),
        privacyStatus = safeAnyString(data["privacyStatus"], "My contacts"),
        privacyGroups = safeAnyString(data["privacyGroups"], "Everyone"),
        blockedUsers = (primaryBlocked + legacyBlocked).distinct(),
        blockedByUsers = safeAnyStringList(data["blockedByUsers"]),
        blockedTimestamps = safeAnyLongMap(data["blockedTimestamps"]),
        disappearingDefaultTimer = safeAnyString(data["disappearingDefaultTimer"], "Off"),
        appLockEnabled = safeAnyBool(data["appLockEnabled"]) ?: false,
        appTheme = safeAnyString(data["appTheme"], "System default"),
        chatWallpaper = safeAnyString(data["chatWallpaper"]),
        appLanguage = safeAnyString(data["appLanguage"], "English"),
        lastBackupTime = safeAnyTimestampOrNull(data["lastBackupTime"]),
        lastSeen = safeAnyTimestamp(data["lastSeen"], Timestamp(0, 0)),
        createdAt = safeAnyTimestamp(data["createdAt"], Timestamp.now()),
        activePhoneDeviceId = safeAnyString(data["activePhoneDeviceId"]),
        activePhoneDeviceName = safeAnyString(data["activePhoneDeviceName"]),
        activePhoneSessionToken = safeAnyString(data["activePhoneSessionToken"]),
        activePhoneUpdatedAtMs = safeAnyLong(data["activePhoneUpdatedAtMs"]),
        activeDesktopSessionId = safeAnyString(data["activeDesktopSessionId"]),
        activeDesktopName = safeAnyString(data["activeDesktopName"]),
        activeDesktopUpdatedAtMs = safeAnyLong(data["activeDesktopUpdatedAtMs"]),
        verifiedGiftPending = safeAnyBool(data["verifiedGiftPending"]) ?: false,
        verifiedGiftGrantedAtMs = safeAnyLong(data["verifiedGiftGrantedAtMs"]),
        followers = (safeAnyStringList(data["followers"]) + safeAnyStringList(data["followerIds"])).distinct(),
        following = (safeAnyStringList(data["following"]) + safeAnyStringList(data["followingIds"])).distinct(),
        isFeedBlocked = resolveFirestoreBool(safeAnyBool(data["isFeedBlocked"]), safeAnyBool(data["feedBlocked"]), false),
        feedBio = safeAnyString(data["feedBio"]),
        latitude = safeAnyDouble(data["latitude"]),
        longitude = safeAnyDouble(data["longitude"]),
        locationAddress = safeAnyString(data["locationAddress"]),
        locationUpdatedAtMs = safeAnyLong(data["locationUpdatedAtMs"]),
        isMapLocationShared = resolveFirestoreBool(safeAnyBool(data["isMapLocationShared"]), safeAnyBool(data["mapLocationShared"]), true)
    )
}

/**
 * Builds a chat from the raw map when reflective mapping fails. It also works out isGroup from the
 * id prefix and several flags instead of trusting the stored group flag alone.
 */
internal fun parseChatFromMap(docId: String, data: Map<String, Any?>): Chat {
    // chatId falls back to the document id when the field is missing or empty.
    val chatIdField = safeAnyString(data["chatId"]).ifEmpty { docId }
    // Prefix checks use the document id and use the chatId field only when the document id is
    // empty. The returned id stays docId either way.
    val resolvedId = docId.ifEmpty { chatIdField }
    val isSup = resolveFirestoreBool(safeAnyBool(data["isSupportChat"]), safeAnyBool(data["supportChat"]), false)
    val isBc = resolveFirestoreBool(safeAnyBool(data["isOfficialBroadcast"]), safeAnyBool(data["officialBroadcast"]), false)
    val isSquad = resolveFirestoreBool(safeAnyBool(data["isStudySquad"]), safeAnyBool(data["studySquad"]), false)
    // Admin ids from both keys are merged and de-duplicated. A non-empty result is enough on its
    // own to make the chat a group candidate below.
    val admins = (safeAnyStringList(data["groupAdminIds"]) + safeAnyStringList(data["adminIds"])).distinct()
    val rawIsGroup = resolveFirestoreBool(safeAnyBool(data["isGroup"]), safeAnyBool(data["group"]), false)
    // Any one of these signals makes the chat a group candidate.
    val inferredGroup = resolvedId.startsWith("group_") || rawIsGroup || isSquad || admins.isNotEmpty()
    // A direct_ prefix, a support chat or an official broadcast overrides every group signal. For
    // example, id "direct_x" with admins ["u1"] and isGroup true still gives false, while "chat_x"
    // with isStudySquad true gives true.
    val forceDirect = resolvedId.startsWith("direct_") || isSup || isBc
    val resolvedIsGroup = if (forceDirect) false else inferredGroup
    // Message type and status default to "text" and "sent". lastMessageTimestamp and updatedAt
    // default to now when missing or unusable.
    return Chat(
        id = docId,
        chatId = chatIdField,
        participantIds = safeAnyStringList(data["participantIds"]),
        participantNames = safeAnyStringMap(data["participantNames"]),
        participantPhones = safeAnyStringMap(data["participantPhones"]),
        participantPhotos = safeAnyStringMap(data["participantPhotos"]),
        lastMessage = safeAnyString(data["lastMessage"]),
        lastMessageType = safeAnyString(data["lastMessageType"], "text"),
        lastMessageSenderId = safeAnyString(data["lastMessageSenderId"]),
        lastMessageStatus = safeAnyString(data["lastMessageStatus"], "sent"),
        lastMessageTimestamp = safeAnyTimestamp(data["lastMessageTimestamp"], Timestamp.now()),
        unreadCounts = safeAnyLongMap(data["unreadCounts"]),
        typingUsers = safeAnyStringList(data["typingUsers"]),
        typingTimestamps = safeAnyLongMap(data["typingTimestamps"]),
        isGroup = resolvedIsGroup,
        groupName = safeAnyString(data["groupName"]),
        groupPhotoUrl = safeAnyString(data["groupPhotoUrl"]),
        isStudySquad = isSquad,
        studyGoal = safeAnyString(data["studyGoal"]),
        groupAdminIds = admins,
        pinnedMessageId = safeAnyString(data["pinnedMessageId"]),
        pinnedMessageText = safeAnyString(data["pinnedMessageText"]),
        isArchived = resolveFirestoreBool(safeAnyBool(data["isArchived"]), safeAnyBool(data["archived"]), false),
        isLocked = resolveFirestoreBool(safeAnyBool(data["isLocked"]), safeAnyBool(data["locked"]), false),
        isMuted = resolveFirestoreBool(safeAnyBool(data["isMuted"]), safeAnyBool(data["muted"]), false),
        pinnedBy = safeAnyStringList(data["pinnedBy"]),
        favoriteBy = safeAnyStringList(data["favoriteBy"]),
        archivedBy = safeAnyStringList(data["archivedBy"]),
        mutedBy = safeAnyStringList(data["mutedBy"]),
        clearedAtMs = safeAnyLongMap(data["clearedAtMs"]),
        isSupportChat = isSup,
        isOfficialBroadcast = isBc,
        isVerified = resolveFirestoreBool(safeAnyBool(data["isVerified"]), safeAnyBool(data["verified"]), false),
        wallpaperColor = safeAnyString(data["wallpaperColor"]),
        wallpaperImage = safeAnyString(data["wallpaperImage"]),
        disappearingTimer = safeAnyString(data["disappearingTimer"], "Off"),
        onlyAdminsCanMessage = safeAnyBool(data["onlyAdminsCanMessage"]) ?: false,
        onlyAdminsCanEditInfo = safeAnyBool(data["onlyAdminsCanEditInfo"]) ?: false,
        mutedMemberIds = safeAnyStringList(data["mutedMemberIds"]),
        groupDescription = safeAnyString(data["groupDescription"]),
        memberTags = safeAnyStringMap(data["memberTags"]),
        inviteCode = safeAnyString(data["inviteCode"]),
        pendingJoinRequests = safeAnyStringList(data["pendingJoinRequests"]),
        pendingJoinRequestNames = safeAnyStringMap(data["pendingJoinRequestNames"]),
        requireAdminApproval = safeAnyBool(data["requireAdminApproval"]) ?: false,
        communityId = safeAnyString(data["communityId"]),
        isCommunityAnnouncement = resolveFirestoreBool(
            safeAnyBool(data["isCommunityAnnouncement"]),
            safeAnyBool(data["communityAnnouncement"]),
            false
        ),
        updatedAt = safeAnyTimestamp(data["updatedAt"], Timestamp.now())
    )
}

/**
 * Builds a message from the raw map. mediaType and status apply ifBlank after the fallback because
 * safeAnyString returns a stored empty string as is, so "" and "  " become "text" or "sent".
 * deliveredAt and readAt stay null unless a usable time is present, while timestamp defaults to
 * now.
 */
internal fun parseMessageFromMap(docId: String, data: Map<String, Any?>): Message = Message(
    id = docId,
    chatId = safeAnyString(data["chatId"]),
    senderId = safeAnyString(data["senderId"]),
    senderName = safeAnyString(data["senderName"]),
    senderPhoto = safeAnyString(data["senderPhoto"]),
    senderUsername = safeAnyString(data["senderUsername"]),
    text = safeAnyString(data["text"]),
    mediaUrl = safeAnyString(data["mediaUrl"]),
    mediaType = safeAnyString(data["mediaType"], "text").ifBlank { "text" },
    documentName = safeAnyString(data["documentName"]),
    documentSize = safeAnyString(data["documentSize"]),
    documentType = safeAnyString(data["documentType"]),
    durationSeconds = safeAnyInt(data["durationSeconds"]),
    reactions = safeAnyStringMap(data["reactions"]),
    replyToId = safeAnyString(data["replyToId"]),
    replyToText = safeAnyString(data["replyToText"]),
    replyToSender = safeAnyString(data["replyToSender"]),
    isPinned = resolveFirestoreBool(safeAnyBool(data["isPinned"]), safeAnyBool(data["pinned"]), false),
    isDeleted = resolveFirestoreBool(safeAnyBool(data["isDeleted"]), safeAnyBool(data["deleted"]), false),
    timestamp = safeAnyTimestamp(data["timestamp"], Timestamp.now()),
    deliveredAt = safeAnyTimestampOrNull(data["deliveredAt"]),
    readAt = safeAnyTimestampOrNull(data["readAt"]),
    deliveredTo = safeAnyStringList(data["deliveredTo"]),
    deliveredTimestamps = safeAnyLongMap(data["deliveredTimestamps"]),
    readBy = safeAnyStringList(data["readBy"]),
    readTimestamps = safeAnyLongMap(data["readTimestamps"]),
    stickerId = safeAnyString(data["stickerId"]),
    stickerIsVideo = safeAnyBool(data["stickerIsVideo"]) ?: false,
    stickerFramesJson = safeAnyString(data["stickerFramesJson"]),
    pookieCardJson = safeAnyString(data["pookieCardJson"]),
    expiresAtMs = safeAnyLong(data["expiresAtMs"]),
    isEdited = resolveFirestoreBool(safeAnyBool(data["isEdited"]), safeAnyBool(data["edited"]), false),
    starredBy = safeAnyStringList(data["starredBy"]),
    pollQuestion = safeAnyString(data["pollQuestion"]),
    pollOptions = safeAnyStringList(data["pollOptions"]),
    pollVotes = safeAnyStringMap(data["pollVotes"]),
    pollAllowMultiple = resolveFirestoreBool(safeAnyBool(data["pollAllowMultiple"]), safeAnyBool(data["allowMultiple"]), false),
    deletedFor = safeAnyStringList(data["deletedFor"]),
    latitude = safeAnyDouble(data["latitude"]),
    longitude = safeAnyDouble(data["longitude"]),
    locationAddress = safeAnyString(data["locationAddress"]),
    status = safeAnyString(data["status"], "sent").ifBlank { "sent" }
)

/**
 * Reads a user document. A missing document gives null, a document that fails reflective mapping
 * is built entirely by parseUserProfileFromMap, and a mapped one is patched in place from the raw
 * data.
 */
internal fun DocumentSnapshot.toUserProfileCompat(): UserProfile? {
    if (!exists()) return null
    // The raw fields are kept next to the mapped object so the patch steps can re-read values
    // directly, whatever the mapper made of them.
    val data = data ?: emptyMap<String, Any?>()
    // The map path returns early and skips the patch below, because parseUserProfileFromMap
    // already applies the same key merging and defaults.
    val parsed = safeToObject(UserProfile::class.java) ?: return parseUserProfileFromMap(id, data)
    // Legacy blocked ids are read from the raw map for the merge further down.
    val legacyBlocked = safeAnyStringList(data["blockedUserIds"])
    return parsed.apply {
        // The snapshot id always replaces whatever id the mapper set.
        this.id = this@toUserProfileCompat.id
        // A non-empty raw value wins. Otherwise the mapped value is kept, with null turned into
        // "".
        this.canonicalEmail = safeAnyString(data["canonicalEmail"]).ifEmpty { canonicalEmail ?: "" }
        this.usernameLocked = safeAnyBool(data["usernameLocked"]) ?: this.usernameLocked
        // Each of these booleans is resolved again: canonical key, then legacy key, then the
        // mapped value as last resort. So a document that only holds "online": true still sets
        // isOnline.
        this.isOnline = boolCompat("isOnline", "online", isOnline)
        this.isAdmin = boolCompat("isAdmin", "admin", isAdmin)
        this.isVerified = boolCompat("isVerified", "verified", isVerified)
        this.isBanned = boolCompat("isBanned", "banned", isBanned)
        this.isFeedBlocked = boolCompat("isFeedBlocked", "feedBlocked", isFeedBlocked)
        this.isMapLocationShared = boolCompat("isMapLocationShared", "mapLocationShared", isMapLocationShared)
        this.verifiedGiftPending = safeAnyBool(data["verifiedGiftPending"]) ?: this.verifiedGiftPending
        this.verifiedGiftGrantedAtMs = safeAnyLong(data["verifiedGiftGrantedAtMs"], this.verifiedGiftGrantedAtMs)
        // Re-reading the raw field accepts numeric, string and map-shaped times. A null mapped
        // value falls back to the epoch for lastSeen and to now for createdAt.
        this.lastSeen = safeAnyTimestamp(data["lastSeen"], this.lastSeen ?: Timestamp(0, 0))
        this.createdAt = safeAnyTimestamp(data["createdAt"], this.createdAt ?: Timestamp.now())
        // The merge runs when there are legacy ids or no list at all. A null list therefore
        // becomes a list, possibly empty, and current entries stay at the front.
        if (legacyBlocked.isNotEmpty() || this.blockedUsers == null) {
            this.blockedUsers = ((this.blockedUsers ?: emptyList()) + legacyBlocked).distinct()
        }
        // Null collections become empty lists and maps, so later code can iterate them without
        // null checks.
        if (this.blockedByUsers == null) this.blockedByUsers = emptyList()
        if (this.blockedTimestamps == null) this.blockedTimestamps = emptyMap()
        if (this.followers == null) this.followers = emptyList()
        if (this.following == null) this.following = emptyList()
    }
}

/**
 * Reads a chat document. Like the user reader, it returns early through parseChatFromMap when
 * mapping fails and otherwise patches the mapped object.
 */
internal fun DocumentSnapshot.toChatCompat(): Chat? {
    if (!exists()) return null
    val data = data ?: emptyMap<String, Any?>()
    val parsed = safeToObject(Chat::class.java) ?: return parseChatFromMap(id, data)
    return parsed.apply {
        this.id = this@toChatCompat.id
        // A missing or empty chatId takes the snapshot id; the resolvedId fallback below depends
        // on this having run first.
        if (this.chatId.isNullOrEmpty()) this.chatId = this@toChatCompat.id
        // Null collections are replaced before the isGroup decision below, which reads
        // groupAdminIds.
        if (this.participantIds == null) this.participantIds = emptyList()
        if (this.participantNames == null) this.participantNames = emptyMap()
        if (this.participantPhones == null) this.participantPhones = emptyMap()
        if (this.participantPhotos == null) this.participantPhotos = emptyMap()
        if (this.unreadCounts == null) this.unreadCounts = emptyMap()
        if (this.typingUsers == null) this.typingUsers = emptyList()
        if (this.typingTimestamps == null) this.typingTimestamps = emptyMap()
        if (this.groupAdminIds == null) this.groupAdminIds = emptyList()
        if (this.pinnedBy == null) this.pinnedBy = emptyList()
        if (this.favoriteBy == null) this.favoriteBy = emptyList()
        if (this.archivedBy == null) this.archivedBy = emptyList()
        if (this.mutedBy == null) this.mutedBy = emptyList()
        if (this.clearedAtMs == null) this.clearedAtMs = emptyMap()
        if (this.mutedMemberIds == null) this.mutedMemberIds = emptyList()
        if (this.memberTags == null) this.memberTags = emptyMap()
        if (this.pendingJoinRequests == null) this.pendingJoinRequests = emptyList()
        if (this.pendingJoinRequestNames == null) this.pendingJoinRequestNames = emptyMap()
        // Both timestamps are re-read from the raw data, with the mapped value or now as the
        // fallback.
        this.lastMessageTimestamp = safeAnyTimestamp(data["lastMessageTimestamp"], this.lastMessageTimestamp ?: Timestamp.now())
        this.updatedAt = safeAnyTimestamp(data["updatedAt"], this.updatedAt ?: Timestamp.now())
        // These three flags are resolved again before isGroup is computed because the decision
        // reads them. If they ran after it, a flag stored only under its legacy key would be
        // ignored.
        this.isStudySquad = boolCompat("isStudySquad", "studySquad", isStudySquad)
        this.isSupportChat = boolCompat("isSupportChat", "supportChat", isSupportChat)
        this.isOfficialBroadcast = boolCompat("isOfficialBroadcast", "officialBroadcast", isOfficialBroadcast)
        // Prefix checks use the snapshot id and use chatId only when that id is empty.
        val resolvedId = this@toChatCompat.id.ifEmpty { chatId }

        val forceDirect = resolvedId.startsWith("direct_") || isSupportChat || isOfficialBroadcast
        // Branches are checked in order, so forceDirect beats every group signal. This matches
        // parseChatFromMap, except that the stored group flag falls back to the mapped isGroup
        // instead of false.
        this.isGroup = when {
            forceDirect -> false
            resolvedId.startsWith("group_") -> true
            boolCompat("isGroup", "group", isGroup) -> true
            isStudySquad -> true
            groupAdminIds.isNotEmpty() -> true
            else -> false
        }
        // The remaining flags do not affect isGroup and are resolved the same way: canonical key,
        // then legacy key, then the mapped value.
        this.isArchived = boolCompat("isArchived", "archived", isArchived)
        this.isLocked = boolCompat("isLocked", "locked", isLocked)
        this.isMuted = boolCompat("isMuted", "muted", isMuted)
        this.isVerified = boolCompat("isVerified", "verified", isVerified)
        this.isCommunityAnnouncement = boolCompat("isCommunityAnnouncement", "communityAnnouncement", isCommunityAnnouncement)
    }
}

/**
 * Reads a message document. It returns early through parseMessageFromMap when mapping fails and
 * otherwise patches the mapped message.
 */
internal fun DocumentSnapshot.toMessageCompat(): Message? {
    if (!exists()) return null
    val data = data ?: emptyMap<String, Any?>()
    val parsed = safeToObject(Message::class.java) ?: return parseMessageFromMap(id, data)
    return parsed.apply {
        this.id = this@toMessageCompat.id
        // Null collections become empty, so list and map fields are never null after this reader.
        if (this.reactions == null) this.reactions = emptyMap()
        if (this.deliveredTo == null) this.deliveredTo = emptyList()
        if (this.deliveredTimestamps == null) this.deliveredTimestamps = emptyMap()
        if (this.readBy == null) this.readBy = emptyList()
        if (this.readTimestamps == null) this.readTimestamps = emptyMap()
        if (this.starredBy == null) this.starredBy = emptyList()
        if (this.pollOptions == null) this.pollOptions = emptyList()
        if (this.pollVotes == null) this.pollVotes = emptyMap()
        if (this.deletedFor == null) this.deletedFor = emptyList()
        // Blank mediaType and status get the same defaults as the map path, "text" and "sent".
        if (this.mediaType.isNullOrBlank()) this.mediaType = "text"
        if (this.status.isNullOrBlank()) this.status = "sent"
        // The raw timestamp is re-read so that non-Timestamp encodings are still accepted.
        this.timestamp = safeAnyTimestamp(data["timestamp"], this.timestamp ?: Timestamp.now())
        // Message flags are resolved from the canonical key, then the legacy key, then the mapped
        // value.
        this.isPinned = boolCompat("isPinned", "pinned", isPinned)
        this.isDeleted = boolCompat("isDeleted", "deleted", isDeleted)
        this.isEdited = boolCompat("isEdited", "edited", isEdited)
        this.pollAllowMultiple = boolCompat("pollAllowMultiple", "allowMultiple", pollAllowMultiple)
        // NaN or infinite coordinates are reset to 0.0, the same result safeAnyDouble gives on the
        // map path.
        if (!this.latitude.isFinite()) this.latitude = 0.0
        if (!this.longitude.isFinite()) this.longitude = 0.0
    }
}

/**
 * Reads a call session. The map-built fallback is created inline and returned at once, so only a
 * mapped session gets the patch pass.
 */
internal fun DocumentSnapshot.toCallSessionCompat(): CallSession? {
    if (!exists()) return null
    val data = data ?: emptyMap<String, Any?>()
    // Kept in a nullable val so the branch below can build the fallback and return it before the
    // patch.
    val parsed = safeToObject(CallSession::class.java)
    if (parsed == null) {
        // callType and status default to "voice" and "calling". createdAtMs defaults to the
        // current clock time in milliseconds.
        return CallSession(
            callId = id,
            chatId = safeAnyString(data["chatId"]),
            callerId = safeAnyString(data["callerId"]),
            callerName = safeAnyString(data["callerName"]),
            callerPhoto = safeAnyString(data["callerPhoto"]),
            receiverId = safeAnyString(data["receiverId"]),
            receiverName = safeAnyString(data["receiverName"]),
            receiverPhoto = safeAnyString(data["receiverPhoto"]),
            participantIds = safeAnyStringList(data["participantIds"]),
            callType = safeAnyString(data["callType"], "voice"),
            status = safeAnyString(data["status"], "calling"),
            durationSeconds = safeAnyInt(data["durationSeconds"]),
            ringAckedBy = safeAnyStringList(data["ringAckedBy"]),
            joinedIds = safeAnyStringList(data["joinedIds"]),
            excludedIds = safeAnyStringList(data["excludedIds"]),
            createdAtMs = safeAnyLong(data["createdAtMs"], System.currentTimeMillis()),
            timestamp = safeAnyTimestamp(data["timestamp"], Timestamp.now())
        )
    }
    return parsed.apply {
        // This type takes the snapshot id in callId, not in an id property.
        this.callId = this@toCallSessionCompat.id
        // Null id lists become empty lists.
        if (this.participantIds == null) this.participantIds = emptyList()
        if (this.ringAckedBy == null) this.ringAckedBy = emptyList()
        if (this.joinedIds == null) this.joinedIds = emptyList()
        if (this.excludedIds == null) this.excludedIds = emptyList()
        // The raw timestamp is re-read, with the mapped value or now as the fallback.
        this.timestamp = safeAnyTimestamp(data["timestamp"], this.timestamp ?: Timestamp.now())
    }
}

/**
 * Reads a status story. Here the map-built fallback also goes through the patch pass; its fields
 * are already filled, so the pass only repeats the same results.
 */
internal fun DocumentSnapshot.toStatusStoryCompat(): StatusStory? {
    if (!exists()) return null
    val data = data ?: emptyMap<String, Any?>()
    // The fallback media type is "image" with a fixed default background color, and isOfficial is
    // resolved from two keys.
    val parsed = safeToObject(StatusStory::class.java) ?: StatusStory(
        id = id,
        userId = safeAnyString(data["userId"]),
        userName = safeAnyString(data["userName"]),
        userPhone = safeAnyString(data["userPhone"]),
        userPhotoUrl = safeAnyString(data["userPhotoUrl"]),
        text = safeAnyString(data["text"]),
        imageUrl = safeAnyString(data["imageUrl"]),
        mediaType = safeAnyString(data["mediaType"], "image"),
        videoUri = safeAnyString(data["videoUri"]),
        caption = safeAnyString(data["caption"]),
        backgroundColor = safeAnyString(data["backgroundColor"], "#075E54"),
        mentions = safeAnyStringList(data["mentions"]),
        mentionedUserIds = safeAnyStringList(data["mentionedUserIds"]),
        viewers = safeAnyStringList(data["viewers"]),
        viewerNames = safeAnyStringMap(data["viewerNames"]),
        reactions = safeAnyStringMap(data["reactions"]),
        likerNames = safeAnyStringMap(data["likerNames"]),
        likesCount = safeAnyLong(data["likesCount"]),
        isOfficial = boolCompat("isOfficial", "official", false),
        timestamp = safeAnyTimestamp(data["timestamp"], Timestamp.now())
    )
    return parsed.apply {
        // The snapshot id replaces the mapped id.
        this.id = this@toStatusStoryCompat.id
        // Null collections become empty.
        if (this.mentions == null) this.mentions = emptyList()
        if (this.mentionedUserIds == null) this.mentionedUserIds = emptyList()
        if (this.viewers == null) this.viewers = emptyList()
        if (this.viewerNames == null) this.viewerNames = emptyMap()
        if (this.reactions == null) this.reactions = emptyMap()
        if (this.likerNames == null) this.likerNames = emptyMap()
        // timestamp and isOfficial are re-read from the raw data, with the current values as the
        // fallback.
        this.timestamp = safeAnyTimestamp(data["timestamp"], this.timestamp ?: Timestamp.now())
        this.isOfficial = boolCompat("isOfficial", "official", isOfficial)
    }
}

/**
 * Reads a channel. When neither verified key is readable, the map path defaults isVerified to
 * true, while a mapped channel keeps its mapped value.
 */
internal fun DocumentSnapshot.toChannelCompat(): Channel? {
    if (!exists()) return null
    val data = data ?: emptyMap<String, Any?>()
    val parsed = safeToObject(Channel::class.java) ?: Channel(
        id = id,
        name = safeAnyString(data["name"]),
        description = safeAnyString(data["description"]),
        iconUrl = safeAnyString(data["iconUrl"]),
        ownerId = safeAnyString(data["ownerId"]),
        ownerName = safeAnyString(data["ownerName"]),
        followersCount = safeAnyLong(data["followersCount"]),
        followerIds = safeAnyStringList(data["followerIds"]),
        isVerified = boolCompat("isVerified", "verified", true),
        createdAt = safeAnyTimestamp(data["createdAt"], Timestamp.now())
    )
    // Sets the snapshot id, fills a null follower list, and re-reads createdAt and isVerified from
    // the raw data.
    return parsed.apply {
        this.id = this@toChannelCompat.id
        if (this.followerIds == null) this.followerIds = emptyList()
        this.createdAt = safeAnyTimestamp(data["createdAt"], this.createdAt ?: Timestamp.now())
        this.isVerified = boolCompat("isVerified", "verified", isVerified)
    }
}

/**
 * Reads a channel post. Its reactions are a map of counts, so the map path uses safeAnyLongMap.
 */
internal fun DocumentSnapshot.toChannelPostCompat(): ChannelPost? {
    if (!exists()) return null
    val data = data ?: emptyMap<String, Any?>()
    val parsed = safeToObject(ChannelPost::class.java) ?: ChannelPost(
        id = id,
        channelId = safeAnyString(data["channelId"]),
        senderId = safeAnyString(data["senderId"]),
        senderName = safeAnyString(data["senderName"]),
        text = safeAnyString(data["text"]),
        mediaUrl = safeAnyString(data["mediaUrl"]),
        mediaType = safeAnyString(data["mediaType"], "text"),
        reactions = safeAnyLongMap(data["reactions"]),
        timestamp = safeAnyTimestamp(data["timestamp"], Timestamp.now())
    )
    // Sets the snapshot id, replaces null reactions with an empty map, and re-reads the raw
    // timestamp.
    return parsed.apply {
        this.id = this@toChannelPostCompat.id
        if (this.reactions == null) this.reactions = emptyMap()
        this.timestamp = safeAnyTimestamp(data["timestamp"], this.timestamp ?: Timestamp.now())
    }
}

/**
 * Reads a notification. On the map path, type defaults to "message", callType to "voice" and
 * isRead to false, and createdAtMs defaults to the current time.
 */
internal fun DocumentSnapshot.toNotificationItemCompat(): NotificationItem? {
    if (!exists()) return null
    val data = data ?: emptyMap<String, Any?>()
    val parsed = safeToObject(NotificationItem::class.java) ?: NotificationItem(
        id = id,
        recipientUid = safeAnyString(data["recipientUid"]),
        toToken = safeAnyString(data["toToken"]),
        senderId = safeAnyString(data["senderId"]),
        senderName = safeAnyString(data["senderName"]),
        senderPhoto = safeAnyString(data["senderPhoto"]),
        chatId = safeAnyString(data["chatId"]),
        messageId = safeAnyString(data["messageId"]),
        callId = safeAnyString(data["callId"]),
        title = safeAnyString(data["title"]),
        body = safeAnyString(data["body"]),
        type = safeAnyString(data["type"], "message"),
        callType = safeAnyString(data["callType"], "voice"),
        isRead = boolCompat("isRead", "read", false),
        createdAtMs = safeAnyLong(data["createdAtMs"], System.currentTimeMillis()),
        timestamp = safeAnyTimestamp(data["timestamp"], Timestamp.now())
    )
    // Sets the snapshot id and re-reads timestamp and isRead from the raw data, with the current
    // values as the fallback.
    return parsed.apply {
        this.id = this@toNotificationItemCompat.id
        this.timestamp = safeAnyTimestamp(data["timestamp"], this.timestamp ?: Timestamp.now())
        this.isRead = boolCompat("isRead", "read", isRead)
    }
}

/**
 * Reads the global config. There is no id patch here, so a mapped config keeps whatever id the
 * mapper gave it.
 */
internal fun DocumentSnapshot.toAppGlobalConfigCompat(): AppGlobalConfig? {
    if (!exists()) return null
    val data = data ?: emptyMap<String, Any?>()
    // Feature flags default to true, so a missing key leaves the feature on; maintenance,
    // announcement and force-update default to false. id becomes "global_config" only when
    // the document id is blank.
    val parsed = safeToObject(AppGlobalConfig::class.java) ?: AppGlobalConfig(
        id = id.ifBlank { "global_config" },
        appName = safeAnyString(data["appName"], "Pookie Chat"),
        appLogoUrl = safeAnyString(data["appLogoUrl"]),
        appTagline = safeAnyString(data["appTagline"], "Simple. Secure. Reliable Messaging."),
        supportWelcomeMessage = safeAnyString(data["supportWelcomeMessage"], "Welcome to Pookie Chat 24/7 Official Support! How can we help you today?"),
        supportEmail = safeAnyString(data["supportEmail"], "support@chat-web.example"),
        isMaintenanceMode = boolCompat("isMaintenanceMode", "maintenanceMode", false),
        maintenanceMessage = safeAnyString(data["maintenanceMessage"]),
        isCallsEnabled = boolCompat("isCallsEnabled", "callsEnabled", true),
        isInstaModeEnabled = boolCompat("isInstaModeEnabled", "instaModeEnabled", true),
        isFeedPostsEnabled = boolCompat("isFeedPostsEnabled", "feedPostsEnabled", true),
        isReelsEnabled = boolCompat("isReelsEnabled", "reelsEnabled", true),
        isFeedStoriesEnabled = boolCompat("isFeedStoriesEnabled", "feedStoriesEnabled", true),
        isWebAccessEnabled = boolCompat("isWebAccessEnabled", "webAccessEnabled", true),
        isStudyHubEnabled = boolCompat("isStudyHubEnabled", "studyHubEnabled", true),
        announcementBanner = safeAnyString(data["announcementBanner"]),
        isAnnouncementActive = boolCompat("isAnnouncementActive", "announcementActive", false),
        latestVersionCode = safeAnyInt(data["latestVersionCode"], 1),
        latestVersionName = safeAnyString(data["latestVersionName"], "1.0"),
        updateChangelog = safeAnyString(data["updateChangelog"]),
        apkDownloadUrl = safeAnyString(data["apkDownloadUrl"]),
        apkSizeMb = safeAnyString(data["apkSizeMb"], "24 MB"),
        isForceUpdate = boolCompat("isForceUpdate", "forceUpdate", false),
        relayServerUrl = safeAnyString(data["relayServerUrl"]),
        activeBubbleEffect = safeAnyString(data["activeBubbleEffect"], "NONE").ifBlank { "NONE" },
        officialWebDomain = safeAnyString(data["officialWebDomain"], "https://chat-web.example").ifBlank { "https://chat-web.example" },
        inviteMessage = safeAnyString(data["inviteMessage"], "Join me on Pookie Chat! Fast messaging, HD voice & video calls, Pookie Feed & your own 360° Pookie Card."),
        inviteBannerUrl = safeAnyString(data["inviteBannerUrl"]),
        updatedAt = safeAnyTimestamp(data["updatedAt"], Timestamp.now())
    )
    // After either path, every flag is resolved again from the raw keys with the current value as
    // last resort. So a flag stored only under its legacy key, such as forceUpdate, still takes
    // effect on a mapped config.
    return parsed.apply {
        this.isMaintenanceMode = boolCompat("isMaintenanceMode", "maintenanceMode", isMaintenanceMode)
        this.isCallsEnabled = boolCompat("isCallsEnabled", "callsEnabled", isCallsEnabled)
        this.isInstaModeEnabled = boolCompat("isInstaModeEnabled", "instaModeEnabled", isInstaModeEnabled)
        this.isFeedPostsEnabled = boolCompat("isFeedPostsEnabled", "feedPostsEnabled", isFeedPostsEnabled)
        this.isReelsEnabled = boolCompat("isReelsEnabled", "reelsEnabled", isReelsEnabled)
        this.isFeedStoriesEnabled = boolCompat("isFeedStoriesEnabled", "feedStoriesEnabled", isFeedStoriesEnabled)
        this.isWebAccessEnabled = boolCompat("isWebAccessEnabled", "webAccessEnabled", isWebAccessEnabled)
        this.isStudyHubEnabled = boolCompat("isStudyHubEnabled", "studyHubEnabled", isStudyHubEnabled)
        this.isAnnouncementActive = boolCompat("isAnnouncementActive", "announcementActive", isAnnouncementActive)
        this.isForceUpdate = boolCompat("isForceUpdate", "forceUpdate", isForceUpdate)
        // updatedAt is re-read from the raw data, with the current value or now as the fallback.
        this.updatedAt = safeAnyTimestamp(data["updatedAt"], this.updatedAt ?: Timestamp.now())
        // A blank bubble effect or web domain is reset to the same default the map path uses.
        if (this.activeBubbleEffect.isNullOrBlank()) this.activeBubbleEffect = "NONE"
        if (this.officialWebDomain.isNullOrBlank()) this.officialWebDomain = "https://chat-web.example"
    }
}

/**
 * Reads a post. Unlike most readers it returns a data-class copy instead of patching in place, and
 * it works out postType when none is stored.
 */
internal fun DocumentSnapshot.toInstaPostCompat(): InstaPost? {
    if (!exists()) return null
    val data = data ?: emptyMap<String, Any?>()
    val parsed = safeToObject(InstaPost::class.java)
    // Read before the branch, but only the map path uses it; the mapped path looks at
    // parsed.videoUrl.
    val videoUrl = safeAnyString(data["videoUrl"])
    if (parsed == null) {
        // A stored postType wins. Otherwise a non-blank videoUrl makes the post a "reel", and
        // anything else a "post".
        val postType = safeAnyString(data["postType"]).ifBlank {
            if (videoUrl.isBlank()) "post" else "reel"
        }
        // aspectRatio defaults to 1.0 and is clamped to 0.4..2.5, so a stored 3 becomes 2.5 and
        // 0.1 becomes 0.4.
        return InstaPost(
            id = id,
            userId = safeAnyString(data["userId"]),
            userName = safeAnyString(data["userName"]),
            userUsername = safeAnyString(data["userUsername"]),
            userPhotoUrl = safeAnyString(data["userPhotoUrl"]),
            isVerified = boolCompat("isVerified", "verified", false),
            postType = postType,
            aspectRatio = safeAnyFloat(data["aspectRatio"], 1.0f).coerceIn(0.4f, 2.5f),
            audioName = safeAnyString(data["audioName"]),
            title = safeAnyString(data["title"]),
            caption = safeAnyString(data["caption"]),
            imageUrl = safeAnyString(data["imageUrl"]),
            videoUrl = videoUrl,
            location = safeAnyString(data["location"]),
            likes = safeAnyStringList(data["likes"]),
            viewedBy = safeAnyStringList(data["viewedBy"]),
            viewsCount = safeAnyLong(data["viewsCount"]),
            savedBy = safeAnyStringList(data["savedBy"]),
            sharesCount = safeAnyLong(data["sharesCount"]),
            commentsCount = safeAnyInt(data["commentsCount"]),
            tags = safeAnyStringList(data["tags"]),
            isFeatured = boolCompat("isFeatured", "featured", false),
            timestamp = safeAnyTimestamp(data["timestamp"], Timestamp.now())
        )
    }
    // The flags use the mapped values as their last resort.
    val safeIsVerified = boolCompat("isVerified", "verified", parsed.isVerified)
    val safeIsFeatured = boolCompat("isFeatured", "featured", parsed.isFeatured)
    // Precedence is the raw postType, then the mapped postType, then a type inferred from the
    // mapped videoUrl.
    val safePostType = safeAnyString(data["postType"]).ifBlank {
        (parsed.postType ?: "").ifBlank { if ((parsed.videoUrl ?: "").isBlank()) "post" else "reel" }
    }
    // copy keeps every other mapped field. It sets the snapshot id, turns null lists into empty
    // ones and re-reads the timestamp.
    return parsed.copy(
        id = id,
        isVerified = safeIsVerified,
        postType = safePostType,
        likes = parsed.likes ?: emptyList(),
        viewedBy = parsed.viewedBy ?: emptyList(),
        savedBy = parsed.savedBy ?: emptyList(),
        tags = parsed.tags ?: emptyList(),
        isFeatured = safeIsFeatured,
        timestamp = safeAnyTimestamp(data["timestamp"], parsed.timestamp ?: Timestamp.now())
    )
}

/**
 * Reads a post comment. Both paths end in a copy that takes the snapshot id and re-reads the
 * timestamp.
 */
internal fun DocumentSnapshot.toInstaCommentCompat(): InstaComment? {
    if (!exists()) return null
    val data = data ?: emptyMap<String, Any?>()
    val parsed = safeToObject(InstaComment::class.java) ?: InstaComment(
        id = id,
        postId = safeAnyString(data["postId"]),
        userId = safeAnyString(data["userId"]),
        userName = safeAnyString(data["userName"]),
        userUsername = safeAnyString(data["userUsername"]),
        userPhotoUrl = safeAnyString(data["userPhotoUrl"]),
        text = safeAnyString(data["text"]),
        timestamp = safeAnyTimestamp(data["timestamp"], Timestamp.now())
    )
    // For a map-built comment this copy changes nothing, because its id and timestamp came from
    // the same sources.
    return parsed.copy(
        id = id,
        timestamp = safeAnyTimestamp(data["timestamp"], parsed.timestamp ?: Timestamp.now())
    )
}

/**
 * Reads a community. On the map path, createdAtMs and createdAt both default to the current time.
 */
internal fun DocumentSnapshot.toCommunityCompat(): Community? {
    if (!exists()) return null
    val data = data ?: emptyMap<String, Any?>()
    val parsed = safeToObject(Community::class.java) ?: Community(
        id = id,
        name = safeAnyString(data["name"]),
        description = safeAnyString(data["description"]),
        iconUrl = safeAnyString(data["iconUrl"]),
        announcementChatId = safeAnyString(data["announcementChatId"]),
        linkedGroupIds = safeAnyStringList(data["linkedGroupIds"]),
        adminIds = safeAnyStringList(data["adminIds"]),
        memberIds = safeAnyStringList(data["memberIds"]),
        inviteCode = safeAnyString(data["inviteCode"]),
        creatorId = safeAnyString(data["creatorId"]),
        creatorName = safeAnyString(data["creatorName"]),
        createdAtMs = safeAnyLong(data["createdAtMs"], System.currentTimeMillis()),
        createdAt = safeAnyTimestamp(data["createdAt"], Timestamp.now())
    )
    // Sets the snapshot id, fills null id lists, and re-reads createdAt from the raw data.
    return parsed.apply {
        this.id = this@toCommunityCompat.id
        if (this.linkedGroupIds == null) this.linkedGroupIds = emptyList()
        if (this.adminIds == null) this.adminIds = emptyList()
        if (this.memberIds == null) this.memberIds = emptyList()
        this.createdAt = safeAnyTimestamp(data["createdAt"], this.createdAt ?: Timestamp.now())
    }
}

/**
 * Reads a desktop link session. The session id comes from the stored sessionId field when it is
 * non-blank, and only otherwise from the snapshot id. createdAtMs defaults to now, but linkedAtMs
 * and lastActiveMs default to 0.
 */
internal fun DocumentSnapshot.toDesktopLinkSessionCompat(): DesktopLinkSession? {
    if (!exists()) return null
    val data = data ?: emptyMap<String, Any?>()
    val parsed = safeToObject(DesktopLinkSession::class.java) ?: DesktopLinkSession(
        sessionId = safeAnyString(data["sessionId"]).ifBlank { id },
        status = safeAnyString(data["status"], "pending"),
        userId = safeAnyString(data["userId"]),
        userName = safeAnyString(data["userName"]),
        userUsername = safeAnyString(data["userUsername"]),
        userEmail = safeAnyString(data["userEmail"]),
        userPhotoUrl = safeAnyString(data["userPhotoUrl"]),
        desktopName = safeAnyString(data["desktopName"], "Pookie Chat Web / Desktop"),
        browserInfo = safeAnyString(data["browserInfo"]),
        createdAtMs = safeAnyLong(data["createdAtMs"], System.currentTimeMillis()),
        linkedAtMs = safeAnyLong(data["linkedAtMs"], 0L),
        lastActiveMs = safeAnyLong(data["lastActiveMs"], 0L)
    )
    // A mapped session keeps its stored sessionId; the snapshot id fills it only when blank.
    return parsed.apply {
        if (sessionId.isBlank()) this.sessionId = this@toDesktopLinkSessionCompat.id
    }
}

/**
 * Reads a support ticket. On the map path, status defaults to "open" and mediaType to "text".
 */
internal fun DocumentSnapshot.toSupportTicketCompat(): SupportTicket? {
    if (!exists()) return null
    val data = data ?: emptyMap<String, Any?>()
    val parsed = safeToObject(SupportTicket::class.java) ?: SupportTicket(
        id = id,
        userId = safeAnyString(data["userId"]),
        userName = safeAnyString(data["userName"]),
        userPhone = safeAnyString(data["userPhone"]),
        queryText = safeAnyString(data["queryText"]),
        mediaType = safeAnyString(data["mediaType"], "text"),
        mediaUrl = safeAnyString(data["mediaUrl"]),
        status = safeAnyString(data["status"], "open"),
        adminReply = safeAnyString(data["adminReply"]),
        timestamp = safeAnyTimestamp(data["timestamp"], Timestamp.now())
    )
    // Sets the snapshot id and re-reads the raw timestamp.
    return parsed.apply {
        this.id = this@toSupportTicketCompat.id
        this.timestamp = safeAnyTimestamp(data["timestamp"], this.timestamp ?: Timestamp.now())
    }
}

/**
 * Reads backup info. No id is taken from the snapshot; after mapping, only the timestamp is
 * re-read.
 */
internal fun DocumentSnapshot.toCloudBackupInfoCompat(): CloudBackupInfo? {
    if (!exists()) return null
    val data = data ?: emptyMap<String, Any?>()
    val parsed = safeToObject(CloudBackupInfo::class.java) ?: CloudBackupInfo(
        userId = safeAnyString(data["userId"]),
        totalChats = safeAnyInt(data["totalChats"]),
        totalMessages = safeAnyInt(data["totalMessages"]),
        backupSizeBytes = safeAnyLong(data["backupSizeBytes"]),
        timestamp = safeAnyTimestamp(data["timestamp"], Timestamp.now())
    )
    return parsed.apply {
        this.timestamp = safeAnyTimestamp(data["timestamp"], this.timestamp ?: Timestamp.now())
    }
}

/**
 * Reads a custom sticker. On the map path, name defaults to "Sticker", isVideo to false and
 * createdAtMs to the current time.
 */
internal fun DocumentSnapshot.toCustomStickerCompat(): CustomSticker? {
    if (!exists()) return null
    val data = data ?: emptyMap<String, Any?>()
    val parsed = safeToObject(CustomSticker::class.java) ?: CustomSticker(
        id = id,
        creatorId = safeAnyString(data["creatorId"]),
        name = safeAnyString(data["name"], "Sticker"),
        emoji = safeAnyString(data["emoji"]),
        isVideo = safeAnyBool(data["isVideo"]) ?: false,
        previewBase64 = safeAnyString(data["previewBase64"]),
        framesJson = safeAnyString(data["framesJson"]),
        createdAtMs = safeAnyLong(data["createdAtMs"], System.currentTimeMillis())
    )
    // A non-empty mapped id is kept, and the snapshot id is used only when it is empty.
    return parsed.apply {
        if (this.id.isEmpty()) this.id = this@toCustomStickerCompat.id
    }
}

internal fun parseUnbanRequestFromMap(docId: String, data: Map<String, Any?>): UnbanRequest {
    return UnbanRequest(
        id = docId,
        userId = safeAnyString(data["userId"]),
        username = safeAnyString(data["username"]).trim().removePrefix("@"),
        displayName = safeAnyString(data["displayName"]),
        phoneNumber = safeAnyString(data["phoneNumber"]),
        email = safeAnyString(data["email"]),
        reason = safeAnyString(data["reason"]),
        status = safeAnyString(data["status"], "pending").ifBlank { "pending" },
        adminNote = safeAnyString(data["adminNote"]),
        attemptCount = safeAnyInt(data["attemptCount"], 1).coerceAtLeast(1),
        createdAtMs = safeAnyLong(data["createdAtMs"], System.currentTimeMillis()),
        updatedAtMs = safeAnyLong(data["updatedAtMs"], System.currentTimeMillis()),
        timestamp = safeAnyTimestamp(data["timestamp"], Timestamp.now())
    )
}

/**
 * Reads an unban request. It returns early through parseUnbanRequestFromMap when mapping fails and
 * otherwise patches the mapped request.
 */
internal fun DocumentSnapshot.toUnbanRequestCompat(): UnbanRequest? {
    if (!exists()) return null
    val data = data ?: emptyMap<String, Any?>()
    val parsed = safeToObject(UnbanRequest::class.java) ?: return parseUnbanRequestFromMap(id, data)
    return parsed.apply {
        // The snapshot id replaces the mapped id.
        this.id = this@toUnbanRequestCompat.id
        // For each text field, a non-blank raw value wins; otherwise the mapped value fills in,
        // with null turned into "".
        this.userId = safeAnyString(data["userId"]).ifBlank { this.userId ?: "" }
        // The username is cleaned after its source is chosen, so a mapped "@bob" also loses its @.
        this.username = safeAnyString(data["username"]).ifBlank { this.username ?: "" }.trim().removePrefix("@")
        this.displayName = safeAnyString(data["displayName"]).ifBlank { this.displayName ?: "" }
        this.phoneNumber = safeAnyString(data["phoneNumber"]).ifBlank { this.phoneNumber ?: "" }
        this.email = safeAnyString(data["email"]).ifBlank { this.email ?: "" }
        this.reason = safeAnyString(data["reason"]).ifBlank { this.reason ?: "" }
        // status comes from the raw value, then the mapped value, then "pending". The ifBlank also
        // catches a stored empty string.
        this.status = safeAnyString(data["status"], this.status ?: "pending").ifBlank { "pending" }
        this.adminNote = safeAnyString(data["adminNote"]).ifBlank { this.adminNote ?: "" }
        // An unreadable raw count keeps the mapped count, and either is clamped to at least 1.
        this.attemptCount = safeAnyInt(data["attemptCount"], this.attemptCount).coerceAtLeast(1)
        // Unreadable raw times keep the mapped millisecond values.
        this.createdAtMs = safeAnyLong(data["createdAtMs"], this.createdAtMs)
        this.updatedAtMs = safeAnyLong(data["updatedAtMs"], this.updatedAtMs)
        // The raw timestamp is re-read, with the mapped value or now as the fallback.
        this.timestamp = safeAnyTimestamp(data["timestamp"], this.timestamp ?: Timestamp.now())
    }
}
