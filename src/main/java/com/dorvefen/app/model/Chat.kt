package com.dorvefen.app.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName

/**
 * Firestore model for a chat.
 * Stores routing info and the summary state for our chat list.
 */
@IgnoreExtraProperties
data class Chat(
    var id: String = "",
    var chatId: String = "",
    var participantIds: List<String> = emptyList(),
    var participantNames: Map<String, String> = emptyMap(),
    var participantPhones: Map<String, String> = emptyMap(),
    var participantPhotos: Map<String, String> = emptyMap(), // Map to access profile photo avatars

    var lastMessage: String = "",
    var lastMessageType: String = "text",
    var lastMessageSenderId: String = "",
    var lastMessageStatus: String = "sent",
    var lastMessageTimestamp: Timestamp = Timestamp.now(),

    var unreadCounts: Map<String, Long> = emptyMap(),
    var typingUsers: List<String> = emptyList(), // List of user IDs currently typing inside this chat
    var typingTimestamps: Map<String, Long> = emptyMap(), // Map of user ID -> Last typing start time millis

    @get:PropertyName("isGroup")
    @set:PropertyName("isGroup")
    var isGroup: Boolean = false,
    var groupName: String = "",
    var groupPhotoUrl: String = "",
    @get:PropertyName("isStudySquad")
    @set:PropertyName("isStudySquad")
    var isStudySquad: Boolean = false,
    var studyGoal: String = "",
    var groupAdminIds: List<String> = emptyList(),
    var pinnedMessageId: String = "",
    var pinnedMessageText: String = "",

    @get:PropertyName("isArchived")
    @set:PropertyName("isArchived")
    var isArchived: Boolean = false,
    @get:PropertyName("isLocked")
    @set:PropertyName("isLocked")
    var isLocked: Boolean = false,
    @get:PropertyName("isMuted")
    @set:PropertyName("isMuted")
    var isMuted: Boolean = false,

    // Per-user UID lists so pin/favorite/archive/mute state is independent per participant
    var pinnedBy: List<String> = emptyList(),
    var favoriteBy: List<String> = emptyList(),
    var archivedBy: List<String> = emptyList(),
    var mutedBy: List<String> = emptyList(),
    
    // UID-keyed timestamps in milliseconds of when each user cleared the chat history
    var clearedAtMs: Map<String, Long> = emptyMap(),

    @get:PropertyName("isSupportChat")
    @set:PropertyName("isSupportChat")
    var isSupportChat: Boolean = false,
    @get:PropertyName("isOfficialBroadcast")
    @set:PropertyName("isOfficialBroadcast")
    var isOfficialBroadcast: Boolean = false,
    @get:PropertyName("isVerified")
    @set:PropertyName("isVerified")
    var isVerified: Boolean = false,

    // Appearance & settings
    var wallpaperColor: String = "",
    var wallpaperImage: String = "",
    var disappearingTimer: String = "Off",
    var onlyAdminsCanMessage: Boolean = false,
    var onlyAdminsCanEditInfo: Boolean = false,
    var mutedMemberIds: List<String> = emptyList(),

    // Group fields
    var groupDescription: String = "",
    var memberTags: Map<String, String> = emptyMap(),
    var inviteCode: String = "",
    var pendingJoinRequests: List<String> = emptyList(),
    var pendingJoinRequestNames: Map<String, String> = emptyMap(),
    var requireAdminApproval: Boolean = false,
    var communityId: String = "",

    // Announcements logic for Broadcast/Announcement groups
    @get:PropertyName("isCommunityAnnouncement")
    @set:PropertyName("isCommunityAnnouncement")
    var isCommunityAnnouncement: Boolean = false,

    var updatedAt: Timestamp = Timestamp.now()
)
