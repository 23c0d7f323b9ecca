/*
 * Holds one user's profile as a Firestore document, covering identity, presence, privacy choices,
 * block lists, active phone and desktop sessions, feed follow lists and map location. Every
 * property has a default, so Kotlin generates the no-argument constructor that Firestore's object
 * mapping needs to rebuild it from a snapshot. Each Boolean whose name starts with "is" is
 * annotated on both getter and setter, so it is stored under that exact name instead of the name
 * Firestore's bean mapping would derive from the Kotlin getter.
 */
package com.dorvefen.app.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName

/**
 * Document fields with no matching property are skipped during deserialization instead of
 * triggering mapper warnings. Defaults fill in any field a document lacks. createdAt then becomes
 * the time of mapping, because Timestamp.now() runs on each construction. lastSeen becomes
 * Timestamp(0, 0). lastBackupTime stays null rather than taking a placeholder timestamp. The
 * coordinates become 0.0, 0.0 and locationUpdatedAtMs becomes 0, so these defaults cannot be told
 * apart from real values by reading a single field.
 */
@IgnoreExtraProperties
data class UserProfile(
    var id: String = "",
    var username: String = "",
    @get:PropertyName("usernameLocked")
    @set:PropertyName("usernameLocked")
    var usernameLocked: Boolean = false,
    var displayName: String = "",
    var phoneNumber: String = "",
    var email: String = "",
    var canonicalEmail: String = "",
    var age: Int = 0,
    var dob: String = "",
    var gender: String = "",
    var pookieCardType: String = "GOLDEN",
    var photoUrl: String = "",
    var fcmToken: String = "",
    var status: String = "Online",
    var about: String = "Hey there! I am using Pookie Chat.",
    @get:PropertyName("isOnline")
    @set:PropertyName("isOnline")
    var isOnline: Boolean = false,
    @get:PropertyName("isAdmin")
    @set:PropertyName("isAdmin")
    var isAdmin: Boolean = false,
    @get:PropertyName("isVerified")
    @set:PropertyName("isVerified")
    var isVerified: Boolean = false,
    @get:PropertyName("isBanned")
    @set:PropertyName("isBanned")
    var isBanned: Boolean = false,
    var twoStepPin: String = "",
    var twoStepEnabled: Boolean = false,
    var securityNotifications: Boolean = true,
    var readReceiptsEnabled: Boolean = true,
    var privacyLastSeen: String = "Everyone",
    var privacyLastSeenExcept: List<String> = emptyList(),
    var privacyProfilePhoto: String = "Everyone",
    var privacyProfilePhotoExcept: List<String> = emptyList(),
    var privacyAbout: String = "Everyone",
    var privacyAboutExcept: List<String> = emptyList(),
    var privacyStatus: String = "My contacts",
    var privacyGroups: String = "Everyone",
    var blockedUsers: List<String> = emptyList(),
    var blockedByUsers: List<String> = emptyList(),
    var blockedTimestamps: Map<String, Long> = emptyMap(),
    var disappearingDefaultTimer: String = "Off",
    var appLockEnabled: Boolean = false,
    var appTheme: String = "System default",
    var chatWallpaper: String = "",
    var appLanguage: String = "English",
    var lastBackupTime: Timestamp? = null,
    var lastSeen: Timestamp = Timestamp(0, 0),
    var createdAt: Timestamp = Timestamp.now(),
    var activePhoneDeviceId: String = "",
    var activePhoneDeviceName: String = "",
    var activePhoneSessionToken: String = "",
    var activePhoneUpdatedAtMs: Long = 0L,
    var activeDesktopSessionId: String = "",
    var activeDesktopName: String = "",
    var activeDesktopUpdatedAtMs: Long = 0L,
    var verifiedGiftPending: Boolean = false,
    var verifiedGiftGrantedAtMs: Long = 0L,
    
    // Feed
    var followers: List<String> = emptyList(),
    var following: List<String> = emptyList(),
    // true = blocked from feed, false = allowed (default)
    @get:PropertyName("isFeedBlocked")
    @set:PropertyName("isFeedBlocked")
    var isFeedBlocked: Boolean = false,
    var feedBio: String = "",
    
    // Map coordinates
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var locationAddress: String = "",
    var locationUpdatedAtMs: Long = 0L,
    // Share location on the map (default on)
    @get:PropertyName("isMapLocationShared")
    @set:PropertyName("isMapLocationShared")
    var isMapLocationShared: Boolean = true
)
