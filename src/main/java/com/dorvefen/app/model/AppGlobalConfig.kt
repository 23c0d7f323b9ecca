/*
 * Holds app-wide settings read from and written to Firestore as a single object, covering
 * branding, support text, maintenance and feature switches, an announcement banner, update
 * details, the relay server, bubble effect, web domain and invite text. Every property has a
 * default, so Kotlin generates a no-argument constructor that Firestore can use before filling in
 * stored fields. Fields missing from a document keep these defaults. The "is"-prefixed booleans
 * carry getter and setter PropertyName annotations because Firestore's bean naming would otherwise
 * store them without the "is" prefix.
 */
package com.dorvefen.app.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName

/**
 * Document fields with no matching property are dropped instead of causing a mapping warning.
 * updatedAt defaults to Timestamp.now() when the object is built, so an instance read from a
 * document without that field gets the time it was read, not a saved time.
 */
@IgnoreExtraProperties
data class AppGlobalConfig(
    var id: String = "global_config",
    var appName: String = "Pookie Chat",
    var appLogoUrl: String = "",
    var appTagline: String = "Simple. Secure. Reliable Messaging.",
    var supportWelcomeMessage: String = "Welcome to Pookie Chat 24/7 Official Support! How can we help you today?",
    var supportEmail: String = "support@messenger.example",

    // Control states
    @get:PropertyName("isMaintenanceMode") @set:PropertyName("isMaintenanceMode") var isMaintenanceMode: Boolean = false,
    var maintenanceMessage: String = "Pookie Chat is undergoing brief scheduled maintenance. We'll be back shortly!",
    
    @get:PropertyName("isCallsEnabled") @set:PropertyName("isCallsEnabled") var isCallsEnabled: Boolean = true,
    @get:PropertyName("isInstaModeEnabled") @set:PropertyName("isInstaModeEnabled") var isInstaModeEnabled: Boolean = true,
    @get:PropertyName("isFeedPostsEnabled") @set:PropertyName("isFeedPostsEnabled") var isFeedPostsEnabled: Boolean = true,
    @get:PropertyName("isReelsEnabled") @set:PropertyName("isReelsEnabled") var isReelsEnabled: Boolean = true,
    @get:PropertyName("isFeedStoriesEnabled") @set:PropertyName("isFeedStoriesEnabled") var isFeedStoriesEnabled: Boolean = true,
    @get:PropertyName("isWebAccessEnabled") @set:PropertyName("isWebAccessEnabled") var isWebAccessEnabled: Boolean = true,
    @get:PropertyName("isStudyHubEnabled") @set:PropertyName("isStudyHubEnabled") var isStudyHubEnabled: Boolean = true,

    // Global Announcements
    var announcementBanner: String = "",
    @get:PropertyName("isAnnouncementActive") @set:PropertyName("isAnnouncementActive") var isAnnouncementActive: Boolean = false,

    // Updater system configuration
    var latestVersionCode: Int = 1,
    var latestVersionName: String = "1.0",
    var updateChangelog: String = "New Pookie Chat Web client, in-app auto updates, auto usernames, and performance boosts!",
    var apkDownloadUrl: String = "",
    var apkSizeMb: String = "24 MB",
    @get:PropertyName("isForceUpdate") @set:PropertyName("isForceUpdate") var isForceUpdate: Boolean = false,

    // Relay server address
    var relayServerUrl: String = "",

    // Active chat bubble effect
    var activeBubbleEffect: String = "NONE",

    // Official web client domain
    var officialWebDomain: String = "https://messenger.example",

    // Invite sharing text & banner image
    var inviteMessage: String = "Join me on Pookie Chat! Fast messaging, HD voice & video calls, Pookie Feed & your own 360° Pookie Card.",
    var inviteBannerUrl: String = "",

    var updatedAt: Timestamp = Timestamp.now()
)
