/*
 * Backs every screen with one data layer whose writes mostly follow one order: change the local
 * store, drop the chat's in-memory message list, emit a key on localUpdateBus ("chats",
 * "msg_<chatId>", "user_<uid>", "users" and others) so open flows re-read the store, then write to
 * Firestore. The callbackFlow properties send the stored copy at once, then pour snapshot-listener
 * results into the store and re-emit from it. Quota errors start time-limited shields. While a
 * shield is on, reads fall back to the cache and message writes wait in the pending-op queue until
 * flushPendingOps. The relay carries presence, typing, receipts, copies of messages and call
 * signals beside Firestore.
 */
package com.dorvefen.app.data

import android.app.Activity
import android.content.ContentProviderOperation
import android.content.Context
import android.provider.ContactsContract
import android.util.Log
import com.dorvefen.app.model.AppGlobalConfig
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.InstaComment
import com.dorvefen.app.model.InstaPost
import com.dorvefen.app.model.Community
import com.dorvefen.app.model.Message
import com.dorvefen.app.model.NotificationItem
import com.dorvefen.app.model.SavedAccountEntry
import com.dorvefen.app.model.UnbanRequest
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.model.toAppGlobalConfigCompat
import com.dorvefen.app.model.toChannelCompat
import com.dorvefen.app.model.toChatCompat
import com.dorvefen.app.model.toCommunityCompat
import com.dorvefen.app.model.toDesktopLinkSessionCompat
import com.dorvefen.app.model.toInstaPostCompat
import com.dorvefen.app.model.toMessageCompat
import com.dorvefen.app.model.toStatusStoryCompat
import com.dorvefen.app.model.toUnbanRequestCompat
import com.dorvefen.app.model.toUserProfileCompat
import com.dorvefen.app.util.DorvefenSupportAi
import com.dorvefen.app.util.NotificationHelper
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Source
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * Everything the app reads and writes goes through here: Firestore, the sign-in service, the
 * local store and the relay. Services and receivers build their own instance, so all shared
 * state lives in the companion and in the one [RepositoryCore] of the process.
 */
class DorvefenRepository(val context: Context) {
    /**
     * getInstance returns the SDK's default instance, so every repository built here talks to the
     * same Firestore client and shares its cache.
     */
    val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
    val auth: FirebaseAuth = FirebaseAuth.getInstance()
    val localStore: LocalDorvefenStore = LocalDorvefenStore.getInstance(context)
    /**
     * coreFor hands each new repository the same RepositoryCore, built from whichever context
     * asked first.
     */
    val core: RepositoryCore = coreFor(context)
    /**
     * A getter over the companion scope: work launched here outlives this instance and any screen,
     * runs on the IO dispatcher, and under the SupervisorJob one failed child does not cancel the
     * others.
     */
    val repoScope: CoroutineScope get() = sharedScope

    /**
     * Read from auth on each access and never stored, so a sign-out shows at once. currentUserId
     * is "" when signed out, and most methods below return early on that value.
     */
    val currentUser: FirebaseUser? get() = auth.currentUser
    val currentUserId: String get() = auth.currentUser?.uid ?: ""
    val isLoggedIn: Boolean get() = auth.currentUser != null

    /**
     * uid -> (profile, ms when it was cached), shared by all instances. getFastCachedProfile reads
     * the profile and ignores the time.
     */
    val profileCache: MutableMap<String, Pair<UserProfile, Long>> get() = sharedProfileCache
    /**
     * The shared profile is returned only while its id matches the signed-in uid. After an account
     * switch it reads null until set again, without anyone having to clear it.
     */
    var cachedMyProfile: UserProfile?
        get() = sharedMyProfile?.takeIf { it.id == currentUserId }
        set(value) { sharedMyProfile = value }
    /**
     * chatId -> ms of the last recorded delivery ack. syncOfflineDeliveredMessages skips a chat
     * acked less than 30 s before.
     */
    val lastDeliveredAckByChatMs: MutableMap<String, Long> get() = sharedDeliveredAcks

    /** The result of an auth-time read: [fromServer] is false when it came from the cache or failed. */
    class AuthFetchOutcome<T>(val value: T?, val fromServer: Boolean, val hitQuota: Boolean)

    /** One per process: in-memory lists and the relay link. */
    class RepositoryCore(appContext: Context) {
        /**
         * chatId -> the message list last loaded for it. Every local change to a chat's messages
         * removes the entry, so the next read goes back to the store and sees the change.
         */
        val inMemoryMessagesByChat: MutableMap<String, List<Message>> = ConcurrentHashMap()
        /**
         * uid -> the last sorted chat list. A new chatsFlow collector starts from here instead of
         * reading the store.
         */
        val inMemoryChatsByUid: MutableMap<String, List<Chat>> = ConcurrentHashMap()
        @Volatile var inMemoryAllUsers: List<UserProfile> = emptyList()
            private set
        // uid -> (online, lastSeenMs) as the relay last reported it
        val relayPresence: MutableMap<String, Pair<Boolean, Long>> = ConcurrentHashMap()
        // chatId -> who is typing there, as the relay last reported it
        val relayTyping: MutableMap<String, Set<String>> = ConcurrentHashMap()
        // per-call receivers of relayed call signals, and what arrived before one registered
        val callRelayReceivers: MutableMap<String, (String, JSONObject) -> Unit> = ConcurrentHashMap()
        /**
         * callId -> (signal type, frame, arrival ms) for call signals that arrived before a
         * receiver registered. registerRelayReceiver removes the entry and hands it on, so the
         * backlog is delivered once.
         */
        val pendingCallRelay: MutableMap<String, MutableList<Triple<String, JSONObject, Long>>> = ConcurrentHashMap()
        /**
         * callId -> (type, arrival ms) of the latest ending signal (call_ended, call_rejected,
         * call_busy) that arrived with no receiver. It is passed to flushCallRelay beside the
         * backlog.
         */
        val stashedBreakingSignals: MutableMap<String, Pair<String, Long>> = ConcurrentHashMap()
        /**
         * When the users directory was last refreshed, for its one-minute throttle. The starting 0
         * lets the first refresh through.
         */
        @Volatile var lastUsersRefreshMs: Long = 0L

        /**
         * Each relay frame builds a fresh repository from the application context and is handled
         * in its own coroutine on the shared scope. Frames are therefore handled off the socket
         * callback and may run concurrently.
         */
        val relayClient: DorvefenRelayClient = DorvefenRelayClient { type, frame ->
            val repo = DorvefenRepository(appContext)
            sharedScope.launch { RelayFrameTask(repo, this@RepositoryCore, type, frame).run() }
        }

        /**
         * The only place inMemoryAllUsers is written.
         */
        fun setInMemoryAllUsers(list: List<UserProfile>) { inMemoryAllUsers = list }
    }

    companion object {
        private const val TAG = "DorvefenRepo"
        /**
         * The support account's uid. When it is among a message's recipients, sendMessage launches
         * replyAsSupport.
         */
        const val SUPPORT_UID = "dorvefen_official_support"

        /**
         * Carries keys such as "chats", "msg_<chatId>", "user_<uid>", "users" and "app_config"
         * after local writes. tryEmit never suspends. With no collectors a key is simply lost, and
         * once 256 keys wait for a slow collector, further keys are dropped rather than blocking
         * the writer.
         */
        val localUpdateBus = MutableSharedFlow<String>(extraBufferCapacity = 256)

        /**
         * The single scope for background work of every instance. Nothing in this class cancels
         * it.
         */
        private val sharedScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private val sharedProfileCache = ConcurrentHashMap<String, Pair<UserProfile, Long>>()
        private val sharedDeliveredAcks = ConcurrentHashMap<String, Long>()
        /**
         * Backing field of cachedMyProfile. It may still hold another uid's profile after a
         * switch, which the getter hides.
         */
        @Volatile private var sharedMyProfile: UserProfile? = null
        /**
         * Set once, inside coreFor's lock.
         */
        @Volatile private var sharedCore: RepositoryCore? = null
        /**
         * Backs blockedUsersFlow. Filled from my profile in getUserProfile and changed by
         * blockUser. filterLocalStatuses and isBlockedRelationship read it live.
         */
        private val blockedUsersState = MutableStateFlow<List<String>>(emptyList())

        /**
         * Double-checked locking. After the first call the unlocked read returns at once, and the
         * second read inside the lock keeps two threads that race past the first check from
         * building two cores.
         */
        private fun coreFor(context: Context): RepositoryCore =
            sharedCore ?: synchronized(this) {
                // The core keeps the application context rather than an activity, so it can live
                // for the whole process. The plain context is used only when no application
                // context exists.
                sharedCore ?: RepositoryCore(context.applicationContext ?: context).also { sharedCore = it }
            }

        // ── Quota shields ─────────────────────────────────────────────
        @Volatile var quotaExhaustedUntilMs: Long = 0L
        /**
         * A second shield, used for the users directory and config refreshes. It lasts 300 s
         * instead of 60 s.
         */
        @Volatile var secondaryQuotaExhaustedUntilMs: Long = 0L
        /**
         * The write shield. While it is on, writeMessageRemote refuses at once and sendPollMessage
         * returns false, so messages stay queued.
         */
        @Volatile private var writeQuotaExhaustedUntilMs: Long = 0L

        /**
         * Walks the whole cause chain, so a quota error wrapped in another exception still counts.
         * Example: a RuntimeException whose cause is a FirebaseFirestoreException with
         * RESOURCE_EXHAUSTED returns true at the second step.
         */
        fun isQuotaException(t: Throwable?): Boolean {
            var cur = t
            while (cur != null) {
                if (cur is FirebaseFirestoreException && cur.code == FirebaseFirestoreException.Code.RESOURCE_EXHAUSTED) return true
                // Also matches on the message text, so any exception whose lower-cased message
                // contains "quota" or "resource_exhausted" counts, whatever its type.
                val msg = cur.message?.lowercase(Locale.ROOT).orEmpty()
                if ("resource_exhausted" in msg || "quota" in msg) return true
                cur = cur.cause
            }
            return false
        }

        /**
         * maxOf never shortens a running shield. Example: at now = 1 000 000 ms with a deadline
         * already at 1 090 000, the deadline stays 1 090 000, not 1 060 000.
         */
        fun activateQuotaShield(ctx: Context, e: Throwable?) {
            // Example: activated at 1 000 000 ms, isQuotaShieldActive is true until 1 060 000 ms.
            quotaExhaustedUntilMs = maxOf(quotaExhaustedUntilMs, System.currentTimeMillis() + 60_000L)
            Log.w(TAG, "Quota shield on: ${e?.message}")
        }

        /**
         * authFetch calls this after any good server read, so one successful answer lifts the
         * shield before its minute is up.
         */
        fun clearQuotaShield(ctx: Context) { quotaExhaustedUntilMs = 0L }

        /**
         * Compared on every call, so the shield ends by itself once the time passes; nothing has
         * to clear it.
         */
        fun isQuotaShieldActive(ctx: Context): Boolean = System.currentTimeMillis() < quotaExhaustedUntilMs

        fun activateSecondaryQuotaShield(ctx: Context, e: Throwable?) {
            // 300 000 ms is five minutes. Same maxOf rule as the main shield.
            secondaryQuotaExhaustedUntilMs = maxOf(secondaryQuotaExhaustedUntilMs, System.currentTimeMillis() + 300_000L)
            Log.w(TAG, "Secondary quota shield on: ${e?.message}")
        }

        fun clearSecondaryQuotaShield() { secondaryQuotaExhaustedUntilMs = 0L }

        fun isSecondaryQuotaActive(): Boolean = System.currentTimeMillis() < secondaryQuotaExhaustedUntilMs

        fun activateWriteQuotaShield(e: Throwable?) {
            // Sixty seconds, with the same maxOf rule. Only message sending and polls consult this
            // shield.
            writeQuotaExhaustedUntilMs = maxOf(writeQuotaExhaustedUntilMs, System.currentTimeMillis() + 60_000L)
            Log.w(TAG, "Write quota shield on: ${e?.message}")
        }

        /**
         * Called after each successful message batch, so one good write ends the shield early.
         */
        fun clearWriteQuotaShield() { writeQuotaExhaustedUntilMs = 0L }

        /**
         * Checked by writeMessageRemote, flushPendingOps, sendMessage's return value and
         * sendPollMessage.
         */
        fun isWriteQuotaActive(): Boolean = System.currentTimeMillis() < writeQuotaExhaustedUntilMs

        // ── Ids ───────────────────────────────────────────────────────
        fun isValidFirestoreDocId(id: String): Boolean =
            id.isNotBlank() && '/' !in id && id != "." && id != ".." &&
                !(id.startsWith("__") && id.endsWith("__")) && id.toByteArray().size <= 1500

        /** Canonical form of an e-mail, folded the way SavedAccountStore folds it. */
        fun canonicalEmailKey(email: String): String = SavedAccountStore.normalizeCanonicalEmail(email)

        // ── Notification consumers ────────────────────────────────────
        val notifConsumers: MutableMap<String, (NotificationItem) -> Unit> = ConcurrentHashMap()
        /**
         * The uid the running notification listener was started for. A different signed-in uid
         * makes listenForUserNotifications start a new one.
         */
        @Volatile var sharedNotifUid: String? = null
        @Volatile var sharedNotifReg: ListenerRegistration? = null
        /**
         * Reset to true, and sharedNotifStartMs to now, each time listenForUserNotifications
         * starts a new listener.
         */
        @Volatile var sharedNotifFirstLoad: Boolean = true
        @Volatile var sharedNotifStartMs: Long = 0L
        /**
         * Guards the check-and-restart of notifJob and its cancel when the last consumer leaves,
         * so two screens cannot start two listeners.
         */
        val notifLock = Any()
        /**
         * The one listener job shared by every consumer key.
         */
        @Volatile private var notifJob: Job? = null
        /**
         * Holds "<consumerKey>:<notificationId>" strings, so each consumer tracks what it has seen
         * on its own.
         */
        private val seenNotifications = ConcurrentHashMap.newKeySet<String>()
    }

    // ── Auth-time reads ───────────────────────────────────────────────

    suspend fun fetchAuthDocument(
        ref: com.google.firebase.firestore.DocumentReference,
        timeoutMs: Long,
        allowCacheShortcut: Boolean,
        admitShortCircuitInBackoff: Boolean = true
    ): AuthFetchOutcome<DocumentSnapshot> = authFetch(timeoutMs, allowCacheShortcut, admitShortCircuitInBackoff,
        { com.dorvefen.app.data.fetchAuthDocument(ref) }, { ref.get(Source.CACHE).await() })

    /**
     * The query twin of fetchAuthDocument. Same arguments and outcome, with the query read from
     * Source.CACHE as the fallback.
     */
    suspend fun fetchAuthQuery(
        query: Query,
        timeoutMs: Long,
        allowCacheShortcut: Boolean,
        admitShortCircuitInBackoff: Boolean = true
    ): AuthFetchOutcome<QuerySnapshot> = authFetch(timeoutMs, allowCacheShortcut, admitShortCircuitInBackoff,
        { com.dorvefen.app.data.fetchAuthQuery(query) }, { query.get(Source.CACHE).await() })

    /** A server read within [timeoutMs]; while the quota shield is on (if admitted) or when it fails, the cache. */
    private suspend fun <T> authFetch(
        timeoutMs: Long,
        allowCacheShortcut: Boolean,
        admitShortCircuitInBackoff: Boolean,
        serverRead: suspend () -> T,
        cacheRead: suspend () -> T
    ): AuthFetchOutcome<T> {
        // While the shield is on, the server is not tried. The cache is read even when
        // allowCacheShortcut is false, and hitQuota is reported true.
        if (admitShortCircuitInBackoff && isQuotaShieldActive(context)) {
            // A cache miss or error gives a null value here, never an exception.
            return AuthFetchOutcome(try { cacheRead() } catch (_: Exception) { null }, false, true)
        }
        // hitQuota stays false unless this call's own server read fails with a quota error.
        var hitQuota = false
        try {
            // A timeout gives null rather than an exception and falls through to the cache. A
            // server read that returns null is handled the same way as a timeout.
            val value = withTimeoutOrNull(timeoutMs) { serverRead() }
            if (value != null) {
                // A good server answer ends any running shield.
                clearQuotaShield(context)
                // fromServer true and hitQuota false: the only path that reports a server answer.
                return AuthFetchOutcome(value, true, false)
            }
        } catch (e: Exception) {
            // Other errors are swallowed. Only a quota error is remembered and starts the shield.
            if (isQuotaException(e)) { hitQuota = true; activateQuotaShield(context, e) }
        }
        // Example: timeoutMs 3500 with no answer in time gives the cache copy if
        // allowCacheShortcut is true, otherwise null. Either way fromServer is false and hitQuota
        // is false.
        val cached = if (allowCacheShortcut) try { cacheRead() } catch (_: Exception) { null } else null
        return AuthFetchOutcome(cached, false, hitQuota)
    }

    /** Keeps a snapshot listener attached, re-attaching after errors with the quota backoff. */
    fun attachRecoverableListener(
        scope: CoroutineScope,
        label: String,
        isCritical: Boolean,
        attach: (onHealthy: () -> Unit, onFatalError: (FirebaseFirestoreException?) -> Unit) -> ListenerRegistration
    ): Job = scope.launch {
        // Hands off to the top-level attachRecoverableListener, adapting the callback so null
        // errors are dropped instead of reported. Callers keep the returned job and cancel it in
        // awaitClose.
        attachRecoverableListener(isCritical, { onHealthy, onError -> attach(onHealthy) { e -> e?.let(onError) } }, label)
    }

    // ── Users ─────────────────────────────────────────────────────────

    suspend fun getUserProfile(uid: String): UserProfile? {
        // Ids Firestore cannot use (blank, containing '/', "." or "..", __x__, over 1500 bytes)
        // return null with no network call.
        if (!isValidFirestoreDocId(uid)) return null
        return try {
            // A plain get() with the default source, which tries the server and may fall back to
            // the SDK cache when offline.
            val snap = firestore.collection("users").document(uid).get().await()
            // A document that exists but does not parse falls back to the cached copy. A missing
            // document returns null and leaves every cache untouched.
            val raw = snap.toUserProfileCompat() ?: return if (snap.exists()) getFastCachedProfile(uid) else null
            // A profile with no username gets a generated one. This copy is only cached on the
            // phone, never written back.
            if (raw.username.isBlank()) raw.username = generateAutoUsername(raw.displayName, raw.id)
            // A known relay presence replaces isOnline and lastSeen before the profile is cached.
            val profile = mergeWithRelayPresence(uid, raw)
            // The cache entry is stamped with now.
            profileCache[uid] = profile to System.currentTimeMillis()
            localStore.upsertUser(profile)
            // Only my own profile updates cachedMyProfile and the live blocked list.
            if (uid == currentUserId) {
                cachedMyProfile = profile
                syncBlockedStateFromProfile(profile)
            }
            profile
        } catch (e: Exception) {
            // Any failure, quota or not, falls back to memory and then the store. The exception is
            // not rethrown.
            if (isQuotaException(e)) activateQuotaShield(context, e)
            getFastCachedProfile(uid)
        }
    }

    /**
     * Memory first, then the local database. It never touches the network.
     */
    fun getFastCachedProfile(uid: String): UserProfile? =
        profileCache[uid]?.first ?: localStore.getUser(uid)

    fun getUserProfileFlow(uid: String): Flow<UserProfile?> = callbackFlow {
        // A blank uid never reaches the profile listener.
        if (uid.isBlank()) awaitProfileClose() else profileFlowBody(this@DorvefenRepository, uid)
    }

    suspend fun findUserByUsername(username: String): UserProfile? {
        // " @Alice" and "alice" both become "alice".
        val clean = username.trim().removePrefix("@").lowercase(Locale.ROOT)
        if (clean.isEmpty()) return null
        // The store answers first, ignoring case. Only a miss goes to Firestore.
        localStore.getAllUsers().firstOrNull { it.username.equals(clean, ignoreCase = true) }?.let { return it }
        return try {
            // The server query is an exact match on the lower-cased name. A found profile is also
            // stored locally.
            firestore.collection("users").whereEqualTo("username", clean).limit(1).get().await()
                .documents.firstOrNull()?.toUserProfileCompat()?.also { localStore.upsertUser(it) }
        } catch (e: Exception) {
            // Quota errors start the main shield. Every failure returns null.
            if (isQuotaException(e)) activateQuotaShield(context, e)
            null
        }
    }

    /** Loads every user into the local store; without [force], at most once a minute. */
    suspend fun refreshUsersDirectory(force: Boolean) {
        // Example: last refresh at 10 000 ms. A call at 50 000 ms returns early, and one at 70 001
        // ms runs.
        val now = System.currentTimeMillis()
        if (!force && now - core.lastUsersRefreshMs < 60_000L) return
        // The time is stamped before the fetch, so a failed refresh also holds off retries for a
        // minute.
        core.lastUsersRefreshMs = now
        try {
            // At most 500 user documents per refresh.
            val users = firestore.collection("users").limit(500).get().await()
                .documents.mapNotNull { it.toUserProfileCompat() }
                .map { if (it.username.isBlank()) it.apply { username = generateAutoUsername(displayName, id) } else it }
            localStore.upsertUsers(users)
            // The in-memory list is rebuilt from the whole store, not only this batch, so users
            // stored earlier but beyond these 500 stay in it.
            core.setInMemoryAllUsers(deduplicateUsers(localStore.getAllUsers(), false))
            // Announced so the users flows re-read the store.
            localUpdateBus.tryEmit("users")
        } catch (e: Exception) {
            // Directory failures use the secondary, five-minute shield. Other failures are only
            // logged.
            if (isQuotaException(e)) activateSecondaryQuotaShield(context, e)
            Log.w(TAG, "Users directory refresh failed: ${e.message}")
        }
    }

    /**
     * Built once per instance, but callbackFlow is cold, so each collector runs this block again
     * from the start.
     */
    val allUsersFlow: Flow<List<UserProfile>> = callbackFlow {
        val localInitial = localStore.getAllUsers()
        // The shared in-memory list keeps my own profile. Only the copy sent to the collector
        // drops it (forDisplay true).
        val merged = deduplicateUsers(localInitial, false)
        core.setInMemoryAllUsers(merged)
        trySend(deduplicateUsers(merged, true))
        val busJob = launch { UsersBusJob(this@DorvefenRepository, this@callbackFlow).run() }
        // Both jobs run in the flow's scope and are cancelled in awaitClose when the collector
        // stops.
        val syncJob = launch { UsersSyncJob(this@DorvefenRepository, localInitial).run() }
        awaitClose {
            busJob.cancel()
            syncJob.cancel()
        }
    }

    /** One profile per id (the most recently seen); [forDisplay] also drops the signed-in user. */
    fun deduplicateUsers(users: List<UserProfile>, forDisplay: Boolean): List<UserProfile> {
        // Example: copies of one id with lastSeen 100 s and 250 s keep the 250 s copy. On a tie,
        // maxByOrNull keeps the first. Only whole seconds are compared.
        val me = currentUserId
        // Blank ids are always dropped. My own id is dropped only when forDisplay.
        return users.filter { it.id.isNotBlank() && !(forDisplay && it.id == me) }
            .groupBy { it.id }
            .map { (_, same) -> same.maxByOrNull { it.lastSeen.seconds } ?: same.first() }
    }

    fun mergeWithRelayPresence(uid: String, profile: UserProfile): UserProfile {
        // With no relay report for this uid, the profile is returned as Firestore gave it.
        val (online, lastSeenMs) = core.relayPresence[uid] ?: return profile
        // A relay lastSeen of 0 keeps Firestore's value. isOnline is still taken from the relay.
        val lastSeen = if (lastSeenMs > 0L) Timestamp(java.util.Date(lastSeenMs)) else profile.lastSeen
        return profile.copy(isOnline = online, lastSeen = lastSeen)
    }

    /**
     * Empty until my profile has been read or blockUser has run.
     */
    val blockedUsersFlow: StateFlow<List<String>> get() = blockedUsersState.asStateFlow()

    /**
     * Replaces the whole list with the profile's blockedUsers.
     */
    fun syncBlockedStateFromProfile(profile: UserProfile) {
        blockedUsersState.value = profile.blockedUsers
    }

    fun isBlockedRelationship(me: UserProfile?, peer: UserProfile?, peerId: String): Boolean {
        // With me null, my uid comes from auth. Only the peer's list and the live list can then
        // match.
        val myId = me?.id ?: currentUserId
        return (me?.blockedUsers?.contains(peerId) == true) ||
            (me?.blockedByUsers?.contains(peerId) == true) ||
            (peer?.blockedUsers?.contains(myId) == true) ||
            blockedUsersState.value.contains(peerId)
    }

    /**
     * Example: "Mary Ann!" with id "Ab-9xYz" gives "maryann_ab9x". Up to 12 ASCII letters or
     * digits of the name, else "pookie", then "_" and the id's first four letters or digits.
     */
    fun generateAutoUsername(displayName: String, id: String): String {
        // Non-ASCII letters in the name are dropped, so a name with none yields "pookie".
        val base = displayName.lowercase(Locale.ROOT).filter { it in 'a'..'z' || it in '0'..'9' }.take(12)
        return base.ifEmpty { "pookie" } + "_" + id.filter { it.isLetterOrDigit() }.take(4).lowercase(Locale.ROOT)
    }

    /**
     * The uid-keyed caches are cleared only for a non-blank uid. Saved accounts are matched by any
     * of the four values.
     */
    fun purgeUserFromLocalCaches(uid: String, email: String, canonicalEmail: String, username: String) {
        if (uid.isNotBlank()) {
            profileCache.remove(uid)
            localStore.deleteUser(uid)
        }
        SavedAccountStore(context).removeSavedAccountsMatching(uid, email, canonicalEmail, username)
        // Users flows re-read the store and drop the purged profile.
        localUpdateBus.tryEmit("users")
    }

    fun getLocalChannels(): List<com.dorvefen.app.model.Channel> = localStore.getAllChannels()

    // ── Chats ─────────────────────────────────────────────────────────

    fun normalizeAndSortChats(chats: List<Chat>): List<Chat> =
        chats.map { c -> if (c.id.isEmpty()) c.copy(id = c.chatId) else c }
            .filter { it.id.isNotEmpty() }
            .map { c -> core.relayTyping[c.id]?.let { c.copy(typingUsers = (c.typingUsers + it).distinct()) } ?: c }
            .distinctBy { it.id }
            .sortedWith(ThenByChatTimestampComparator(ChatPreviewComparator()))

    /**
     * A getter, so each access builds a new flow. The uid is read once, when collection starts,
     * and stays for that collection.
     */
    val chatsFlow: Flow<List<Chat>> get() = callbackFlow {
        val uid = currentUserId
        // Signed out: no listener is attached, and the block ends once the helper returns.
        if (uid.isBlank()) {
            sendEmptyChatsAndAwaitClose()
            return@callbackFlow
        }
        // An earlier collector's in-memory list wins over the store, so a reopened screen shows
        // its last list without a database read.
        val initial = core.inMemoryChatsByUid[uid] ?: normalizeAndSortChats(localStore.getAllChats(uid))
        // Stored back so later collectors start from the same list.
        core.inMemoryChatsByUid[uid] = initial
        trySend(initial)
        val busJob = launch { collectChatsBus(uid, this@callbackFlow) }
        // Marked critical. The label and flag go to the recovery helper, which re-attaches after
        // errors.
        val listenerJob = attachRecoverableListener(this, "Chats($uid)", true) { onHealthy, onFatalError ->
            firestore.collection("chats").whereArrayContains("participantIds", uid)
                .addSnapshotListener { snap, err ->
                    if (err != null) {
                        // An error emits nothing for that event and goes to the recovery helper.
                        onFatalError(err)
                        return@addSnapshotListener
                    }
                    // Any delivered snapshot, cached or not, marks the listener healthy.
                    onHealthy()
                    // A null snapshot counts as an empty list.
                    val remote = snap?.documents?.mapNotNull { it.toChatCompat() } ?: emptyList()
                    // Deletions are applied only from server snapshots, because a cache snapshot
                    // does not prove that a chat is gone.
                    if (snap != null && !snap.metadata.isFromCache) {
                        // Chats the server no longer lists for this user are dropped locally.
                        val remoteIds = remote.map { it.id.ifEmpty { it.chatId } }.toSet()
                        localStore.getAllChats(uid).filter { it.id.ifEmpty { it.chatId } !in remoteIds }
                            .forEach { localStore.deleteChat(it.id.ifEmpty { it.chatId }) }
                    }
                    // New and changed chats go into the store before the list is rebuilt.
                    localStore.upsertChats(remote)
                    // The emitted list is re-read from the whole store, so relay typing and local
                    // edits pass through normalizeAndSortChats as well.
                    val updated = normalizeAndSortChats(localStore.getAllChats(uid))
                    // Kept in memory for the next collector of this uid.
                    core.inMemoryChatsByUid[uid] = updated
                    trySend(updated)
                }
        }
        awaitClose {
            busJob.cancel()
            listenerJob.cancel()
        }
    }

    /**
     * Ordering the two uids gives both sides the same id. Example: "bob" with "alice" gives
     * "direct_alice_bob" either way.
     */
    fun directChatIdFor(uidA: String, uidB: String): String =
        if (uidA < uidB) "direct_${uidA}_${uidB}" else "direct_${uidB}_${uidA}"

    /**
     * Non-direct ids give an empty list.
     */
    fun extractParticipantsFromDirectChatId(chatId: String, myUid: String): List<String> {
        if (!chatId.startsWith("direct_")) return emptyList()
        // Uids may contain '_', so the whole rest cannot simply be split.
        val rest = chatId.removePrefix("direct_")
        return when {
            // My uid is matched at the front first. Example: "direct_a_b_c" with myUid "a" gives
            // [a, b_c].
            myUid.isNotEmpty() && rest.startsWith("${myUid}_") -> listOf(myUid, rest.removePrefix("${myUid}_"))
            // Then at the end. Example: "direct_b_c_a" with myUid "a" gives [b_c, a].
            myUid.isNotEmpty() && rest.endsWith("_$myUid") -> listOf(rest.removeSuffix("_$myUid"), myUid)
            else -> rest.split('_').takeIf { it.size == 2 } ?: emptyList()
        }.filter { it.isNotEmpty() }
    }

    /**
     * Throws IllegalStateException when signed out and IllegalArgumentException for an unusable id
     * or my own id.
     */
    suspend fun createOrGetDirectChat(other: UserProfile): Chat {
        val myUid = currentUserId
        if (myUid.isBlank()) throw IllegalStateException("Please sign in first.")
        // Refused before any read, so no chat with oneself or with an unusable id is ever built.
        if (!isValidFirestoreDocId(other.id) || other.id == myUid) throw IllegalArgumentException("Cannot open a chat with this user.")
        val chatId = directChatIdFor(myUid, other.id)
        val directRef = firestore.collection("chats").document(chatId)
        // Server read errors are ignored and the local copy is used instead. Only a chat missing
        // in both places is created below.
        val existing = try { fetchDirectDocument(directRef).takeIf { it.exists() }?.toChatCompat() } catch (_: Exception) { null }
            ?: localStore.getChat(chatId)
        if (existing != null) {
            // An existing chat is re-saved and announced, so it shows in the list even if the
            // store had dropped it.
            localStore.upsertChat(existing)
            localUpdateBus.tryEmit("chats")
            return existing
        }
        // My details come from memory, then the store, then the server. If all fail, my name,
        // phone and photo are blank in the new chat.
        val me = cachedMyProfile ?: getFastCachedProfile(myUid) ?: getUserProfile(myUid)
        val now = Timestamp.now()
        // Each participant map is keyed by uid and holds both members. The new chat takes the
        // other user's verified flag.
        val newChat = Chat(
            id = chatId,
            chatId = chatId,
            participantIds = listOf(myUid, other.id),
            participantNames = mapOf(myUid to (me?.displayName ?: ""), other.id to other.displayName),
            participantPhones = mapOf(myUid to (me?.phoneNumber ?: ""), other.id to other.phoneNumber),
            participantPhotos = mapOf(myUid to (me?.photoUrl ?: ""), other.id to other.photoUrl),
            lastMessage = "Started a conversation",
            lastMessageSenderId = myUid,
            lastMessageTimestamp = now,
            isVerified = other.isVerified,
            updatedAt = now
        )
        // Saved and announced before the server write, so the chat is listed before setDirectChat
        // finishes.
        localStore.upsertChat(newChat)
        localUpdateBus.tryEmit("chats")
        // The returned chat is the one built here.
        setDirectChat(directRef, newChat)
        return newChat
    }

    suspend fun createGroupChat(
        title: String,
        memberProfiles: List<UserProfile>,
        isStudySquad: Boolean = false,
        description: String = ""
    ): Chat {
        // Throws IllegalStateException when signed out and IllegalArgumentException when the title
        // is blank.
        val myUid = currentUserId
        if (myUid.isBlank()) throw IllegalStateException("Please sign in first.")
        if (title.isBlank()) throw IllegalArgumentException("Please enter a group name.")
        val me = cachedMyProfile ?: getFastCachedProfile(myUid) ?: getUserProfile(myUid)
        // Me first, then the chosen members, blank ids removed and duplicates dropped by id. With
        // no profile of mine, a bare profile still puts my uid in.
        val members = (listOfNotNull(me ?: UserProfile(id = myUid)) + memberProfiles).filter { it.id.isNotBlank() }.distinctBy { it.id }
        // "group_" plus the first 20 hex characters of a random UUID with its dashes removed.
        // setMyChatFlag and getOrBuildChatForNotification recognise groups by this prefix.
        val chatRef = firestore.collection("chats").document("group_" + UUID.randomUUID().toString().replace("-", "").take(20))
        val now = Timestamp.now()
        val chat = Chat(
            id = chatRef.id,
            chatId = chatRef.id,
            participantIds = members.map { it.id },
            participantNames = members.associate { it.id to it.displayName },
            participantPhones = members.associate { it.id to it.phoneNumber },
            participantPhotos = members.associate { it.id to it.photoUrl },
            lastMessage = "Started the group",
            lastMessageSenderId = myUid,
            lastMessageTimestamp = now,
            isGroup = true,
            groupName = title.trim(),
            isStudySquad = isStudySquad,
            studyGoal = if (isStudySquad) description else "",
            groupDescription = description,
            groupAdminIds = listOf(myUid),
            inviteCode = "TK-" + UUID.randomUUID().toString().replace("-", "").take(8).uppercase(Locale.ROOT),
            updatedAt = now
        )
        // Saved and announced locally first, then written to the server.
        localStore.upsertChat(chat)
        localUpdateBus.tryEmit("chats")
        saveNewChatRemote(chatRef, chat)
        return chat
    }

    // ── Messages ──────────────────────────────────────────────────────

    fun messagesFlow(chatId: String): Flow<List<Message>> = callbackFlow {
        // A blank chat id takes the empty-flow block and never reaches the messages listener.
        if (chatId.isBlank()) MessagesEmptyFlowBlock(chatId, this@DorvefenRepository, this).run()
        else messagesFlowBody(this@DorvefenRepository, chatId)
    }

    /**
     * Saves the message locally at once, then writes it with the chat summary; while the write
     * quota is out (or the write fails) it waits in the pending queue for [flushPendingOps].
     */
    suspend fun sendMessage(
        chatId: String,
        text: String,
        senderName: String,
        mediaType: String = "text",
        mediaUrl: String = "",
        thumbnailUrl: String = "",
        videoSize: String = "",
        stickerId: String = "",
        isVideo: Boolean = false,
        framesJson: String = "",
        locationLat: Double = 0.0,
        locationLng: Double = 0.0,
        locationAddress: String = "",
        replyTo: Message? = null
    ): Boolean {
        val myUid = currentUserId
        // Signed out or an unusable chat id returns false with nothing stored.
        if (myUid.isBlank() || !isValidFirestoreDocId(chatId)) return false
        val chatRef = firestore.collection("chats").document(chatId)
        // document() with no path picks a random id locally, with no network, so the id is known
        // before anything is written.
        val msgRef = chatRef.collection("messages").document()
        // No server read for my profile: photo and username are blank if neither cache holds me.
        val me = cachedMyProfile ?: getFastCachedProfile(myUid)
        // The chat supplies its participants and disappearing timer. The store is tried first,
        // then one server read; null if both fail.
        val chat = localStore.getChat(chatId)
            ?: try { chatRef.get().await().toChatCompat() } catch (_: Exception) { null }
        // For a "pookie_card" message the thumbnailUrl argument carries the card's JSON; for other
        // types it is ignored. videoSize goes to documentSize, and expiresAtMs is 0 unless the
        // chat has a timer.
        val message = Message(
            id = msgRef.id,
            chatId = chatId,
            senderId = myUid,
            senderName = senderName,
            senderPhoto = me?.photoUrl ?: "",
            senderUsername = me?.username ?: "",
            text = text,
            mediaUrl = mediaUrl,
            mediaType = mediaType,
            documentSize = videoSize,
            stickerId = stickerId,
            stickerIsVideo = isVideo,
            stickerFramesJson = framesJson,
            pookieCardJson = if (mediaType == "pookie_card") thumbnailUrl else "",
            latitude = locationLat,
            longitude = locationLng,
            locationAddress = locationAddress,
            replyToId = replyTo?.id ?: "", replyToText = replyTo?.text ?: "", replyToSender = replyTo?.senderName ?: "",
            expiresAtMs = disappearingExpiryMs(chat?.disappearingTimer),
            timestamp = Timestamp.now(),
            status = "sent"
        )
        // Stored before any network step, so the message shows at once, even offline.
        localStore.upsertMessage(message, true)
        // Dropping the in-memory list sends the next read to the store, where the new message is.
        core.inMemoryMessagesByChat.remove(chatId)
        localUpdateBus.tryEmit("msg_$chatId")
        // With no known chat, recipients come from the direct chat id. Example: "direct_a_b" sent
        // by a gives [b]. A group that is neither stored nor readable gets no recipients.
        val recipients = (chat?.participantIds ?: extractParticipantsFromDirectChatId(chatId, myUid)).filter { it != myUid }
        // Only a known chat gets its preview updated here.
        chat?.let {
            localStore.upsertChat(it.copy(lastMessage = previewText(message), lastMessageType = mediaType, lastMessageSenderId = myUid,
                lastMessageStatus = "sent", lastMessageTimestamp = message.timestamp, updatedAt = message.timestamp))
            localUpdateBus.tryEmit("chats")
        }
        // The relay copy goes out before the Firestore write whatever its outcome, and sendRaw's
        // result is not used.
        core.relayClient.sendRaw(
            JSONObject().put("type", "message").put("chatId", chatId)
                .put("recipientIds", JSONArray(recipients)).put("message", localStore.messageToJson(message))
        )
        // A write that fails, or is refused while shielded, is queued with its recipients for
        // flushPendingOps.
        if (!writeMessageRemote(message, recipients)) {
            localStore.enqueuePendingOp("send_message", message.id,
                JSONObject().put("message", localStore.messageToJson(message)).put("recipients", JSONArray(recipients)))
            // true when the write failed for some other reason and will be retried from the queue;
            // false only while the write shield is on.
            return !isWriteQuotaActive()
        }
        // Everything below runs only after a confirmed server write. A blank name is shown as
        // "Someone".
        val cleanName = senderName.trim().ifEmpty { "Someone" }
        val groupTitle = if (chat?.isGroup == true) chat.groupName else ""
        val displayText = previewText(message)
        val nowMs = System.currentTimeMillis()
        // chat was read before its preview changed, so a chat with no earlier last message counts
        // as a first message.
        if (SUPPORT_UID in recipients) repoScope.launch { replyAsSupport(chatId, text, chat?.lastMessage.isNullOrBlank()) }
        // Each recipient is notified in one background coroutine, in list order, with the same
        // preview and timestamp.
        repoScope.launch {
            recipients.forEach { pId ->
                notifyRecipient(pId, msgRef, myUid, cleanName, me?.photoUrl ?: "", chatId, groupTitle, displayText, nowMs)
            }
        }
        return true
    }

    /**
     * Example: an image with no text shows "📷 Photo", and with text "hi" shows "hi". An unknown
     * type shows its text, or the type name when the text is blank.
     */
    private fun previewText(m: Message): String = when (m.mediaType) {
        "text" -> m.text
        "image" -> m.text.ifBlank { "📷 Photo" }
        "video" -> m.text.ifBlank { "🎥 Video" }
        "audio", "voice" -> "🎤 Voice message"
        "sticker" -> "Sticker"
        "location" -> "📍 Location"
        else -> m.text.ifBlank { m.mediaType }
    }

    /** Writes the message and the chat summary in one batch; false when it could not be written. */
    private suspend fun writeMessageRemote(message: Message, recipients: List<String>): Boolean {
        // While the write shield is on, no write is tried, so the same quota error is not hit
        // again.
        if (isWriteQuotaActive()) return false
        val chatRef = firestore.collection("chats").document(message.chatId)
        // Merged into the chat document. Each recipient's unread count goes up through
        // FieldValue.increment on the server, so two senders at once do not overwrite each other's
        // counts.
        val chatUpdates = mapOf(
            "id" to message.chatId,
            "chatId" to message.chatId,
            "lastMessage" to previewText(message),
            "lastMessageType" to message.mediaType,
            "lastMessageSenderId" to message.senderId,
            "lastMessageStatus" to "sent",
            "lastMessageTimestamp" to message.timestamp,
            "updatedAt" to message.timestamp,
            "unreadCounts" to recipients.associateWith { FieldValue.increment(1) }
        )
        // Returns false on any failure; the exception is logged, not thrown.
        return try {
            // The batch writes the message and the chat summary together or not at all.
            firestore.batch().apply {
                set(chatRef.collection("messages").document(message.id), message)
                set(chatRef, chatUpdates, SetOptions.merge())
            }.commitAndAwait()
            // The stored copy is marked synced only after the commit succeeds.
            localStore.markMessageSynced(message.id)
            // A good write ends the write shield.
            clearWriteQuotaShield()
            true
        } catch (e: Exception) {
            // Only quota errors start the write shield. Other failures just return false.
            if (isQuotaException(e)) activateWriteQuotaShield(e)
            Log.w(TAG, "Message write failed: ${e.message}")
            false
        }
    }

    /**
     * Lets the notification helper classes write through this repository.
     */
    internal suspend fun writeNotification(pId: String, notifRef: com.google.firebase.firestore.DocumentReference, notif: NotificationItem): Void? =
        SendMessageNotificationWriteAction(this, pId, notifRef, notif)()

    internal suspend fun writeGlobalNotification(notifRef: com.google.firebase.firestore.DocumentReference, notif: NotificationItem): Void? =
        SendMessageNotificationSetAction(notifRef, notif)()

    /** Sends what waits in the local queue; an op that keeps failing is dropped after 8 tries. */
    suspend fun flushPendingOps() {
        // Does nothing when signed out or while shielded. At most 50 ops are handled per call, in
        // the order the store gives them.
        if (currentUserId.isBlank() || isWriteQuotaActive()) return
        for (op in localStore.getPendingOps(50)) {
            val ok = try {
                // A payload that is not valid JSON throws and counts as a failed try.
                val payload = JSONObject(op.payloadJson)
                // Only "send_message" is replayed. Any other op type counts as done and is
                // removed.
                when (op.opType) {
                    "send_message" -> {
                        val message = localStore.jsonToMessage(payload.getJSONObject("message"))
                        // A missing recipients array means no unread increments on replay.
                        val arr = payload.optJSONArray("recipients") ?: JSONArray()
                        // writeMessageRemote returns false while shielded, so a replay in that
                        // state counts as a failure.
                        writeMessageRemote(message, (0 until arr.length()).map { arr.getString(it) })
                    }
                    else -> true
                }
            } catch (e: Exception) {
                Log.w(TAG, "Pending op ${op.opType} failed: ${e.message}")
                false
            }
            when {
                // Successful ops leave the queue.
                ok -> localStore.removePendingOp(op.id)
                // attempts counts earlier failures. Values 0 to 6 are incremented on failure, and
                // a failure at 7 removes the op.
                op.attempts >= 7 -> localStore.removePendingOp(op.id)
                else -> localStore.incrementPendingOpAttempt(op.id)
            }
        }
        // Announced even when nothing changed, so the chat list re-reads the store.
        localUpdateBus.tryEmit("chats")
    }

    suspend fun markMessageAsDelivered(chatId: String, messageId: String, senderId: String = "") {
        val myUid = currentUserId
        // My own messages, by the given senderId, are skipped. A blank senderId passes and is
        // checked again against the server copy.
        if (myUid.isBlank() || !isValidFirestoreDocId(chatId) || !isValidFirestoreDocId(messageId) || senderId == myUid) return
        val nowMs = System.currentTimeMillis()
        // The local status changes first. The bus fires only when the store reports a change.
        if (localStore.updateMessageStatus(chatId, messageId, "delivered", deliveredAtMs = nowMs, actorUid = myUid)) {
            core.inMemoryMessagesByChat.remove(chatId)
            localUpdateBus.tryEmit("msg_$chatId")
        }
        val msgRef = firestore.collection("chats").document(chatId).collection("messages").document(messageId)
        // The server copy of the message. A missing message ends the call here.
        val snap = MarkMessageAsDeliveredDoc(msgRef)()
        val msg = snap.takeIf { it.exists() }?.toMessageCompat() ?: return
        // Checked again against the server, because the caller's senderId may be blank.
        if (msg.senderId == myUid) return
        // A "sent" message goes straight to delivered. Any other status goes through
        // DeliveryStatusUpdate with the chat id filled in.
        if (msg.status == "sent") markMessageDelivered(msgRef, Timestamp.now(), myUid, nowMs)
        else DeliveryStatusUpdate(this, msg.copy(chatId = chatId), myUid, nowMs).run()
        // The sender is told over the relay. sendReceipt skips a blank sender.
        sendReceipt(chatId, messageId, "delivered", msg.senderId)
        val chatRef = firestore.collection("chats").document(chatId)
        val chat = localStore.getChat(chatId)
        // The chat summary is updated when the chat is not stored here, or when its last message
        // is someone else's and still "sent". Errors are ignored.
        if (chat == null || (chat.lastMessageSenderId != myUid && chat.lastMessageStatus == "sent")) {
            try { markChatLastMessageDelivered(chatRef) } catch (_: Exception) {}
        }
    }

    suspend fun markMessagesAsDelivered(chatId: String) {
        val myUid = currentUserId
        if (myUid.isBlank() || !isValidFirestoreDocId(chatId)) return
        val nowMs = System.currentTimeMillis()
        val nowTs = Timestamp.now()
        // A helper reads the chat's messages that are to be marked.
        val snap = MarkMessagesAsDeliveredSnap(this, chatId)()
        var any = false
        snap.documents.forEach { doc ->
            val sender = doc.getString("senderId").orEmpty()
            // My own messages are skipped.
            if (sender == myUid) return@forEach
            markMessageDelivered(doc.reference, nowTs, myUid, nowMs)
            localStore.updateMessageStatus(chatId, doc.id, "delivered", deliveredAtMs = nowMs, actorUid = myUid)
            sendReceipt(chatId, doc.id, "delivered", sender)
            // Records that at least one message was marked.
            any = true
        }
        val chat = localStore.getChat(chatId)
        // The summary is also set when nothing was marked but the stored chat still shows someone
        // else's last message as "sent".
        if (any || (chat != null && chat.lastMessageSenderId != myUid && chat.lastMessageStatus == "sent")) {
            try { markChatLastMessageDelivered(firestore.collection("chats").document(chatId)) } catch (_: Exception) {}
            // The local preview status follows only when the last message is someone else's.
            chat?.let { if (it.lastMessageSenderId != myUid) localStore.upsertChat(it.copy(lastMessageStatus = "delivered")) }
            // Messages and chat list are both told to re-read.
            core.inMemoryMessagesByChat.remove(chatId)
            localUpdateBus.tryEmit("msg_$chatId")
            localUpdateBus.tryEmit("chats")
        }
    }

    /** Marks the others' messages of a chat read and clears my unread count. */
    suspend fun markMessagesAsRead(chatId: String) {
        val myUid = currentUserId
        if (myUid.isBlank() || !isValidFirestoreDocId(chatId)) return
        val chatRef = firestore.collection("chats").document(chatId)
        // Read receipts are shown only when both sides have them on; delivery still counts.
        val myProfile = MarkMessagesAsReadMyProfile(this, myUid)()
        // Only a direct chat yields a peer. In a group peerId is null and only my own setting
        // counts.
        val peerId = extractParticipantsFromDirectChatId(chatId, myUid).firstOrNull { it != myUid }
        val peerProfile = peerId?.let { MarkMessagesAsReadPeerProfile(this, it)() }
        // Example: mine on and the peer's off gives false, so messages become "delivered" with no
        // read time.
        val receipts = (myProfile?.readReceiptsEnabled ?: true) && (peerProfile?.readReceiptsEnabled ?: true)
        val nowMs = System.currentTimeMillis()
        val nowTs = Timestamp.now()
        val snap = MarkMessagesAsReadUnreadSnap(this, chatId)()
        snap.documents.forEach { doc ->
            val sender = doc.getString("senderId").orEmpty()
            if (sender == myUid) return@forEach
            val upd = mutableMapOf<String, Any>(
                "readBy" to FieldValue.arrayUnion(myUid),
                "readTimestamps.$myUid" to nowMs,
                "deliveredTo" to FieldValue.arrayUnion(myUid)
            )
            if (receipts) { upd["status"] = "read"; upd["readAt"] = nowTs } else upd["status"] = "delivered"
            // A failed server update is ignored. The local status and the relay receipt still go
            // ahead.
            try { updateMessageFields(doc.reference, upd) } catch (_: Exception) {}
            // The same status is used for the store and the receipt sent to the sender.
            val newStatus = if (receipts) "read" else "delivered"
            localStore.updateMessageStatus(chatId, doc.id, newStatus, deliveredAtMs = nowMs, readAtMs = if (receipts) nowMs else 0L, actorUid = myUid)
            sendReceipt(chatId, doc.id, newStatus, sender)
        }
        // Only my entry in unreadCounts is set to 0. With merge, a nested map merges key by key,
        // so the others' counts stay.
        val chatUpd = mutableMapOf<String, Any>("unreadCounts" to mapOf(myUid to 0L))
        val chat = localStore.getChat(chatId)
        // The chat's last status becomes "read" only with receipts on and someone else's last
        // message.
        if (receipts && chat != null && chat.lastMessageSenderId != myUid) chatUpd["lastMessageStatus"] = "read"
        // Errors are ignored, and the local copy below is updated anyway.
        try { chatRef.set(chatUpd, SetOptions.merge()).await() } catch (_: Exception) {}
        chat?.let {
            // Locally: my unread count goes to 0, under the same status rule.
            localStore.upsertChat(it.copy(unreadCounts = it.unreadCounts + (myUid to 0L),
                lastMessageStatus = if (receipts && it.lastMessageSenderId != myUid) "read" else it.lastMessageStatus))
        }
        core.inMemoryMessagesByChat.remove(chatId)
        localUpdateBus.tryEmit("msg_$chatId")
        localUpdateBus.tryEmit("chats")
    }

    /** Marks delivered the chats whose last message from someone else still says "sent". */
    suspend fun syncOfflineDeliveredMessages() {
        val myUid = currentUserId
        if (myUid.isBlank()) return
        val now = System.currentTimeMillis()
        // Example: chat c last acked at 100 000 ms. At 125 000 it is skipped (25 s); at 131 000 it
        // is included. A chat never acked counts from 0 and is always eligible.
        val pending = localStore.getAllChats(myUid).filter {
            val id = it.id.ifEmpty { it.chatId }
            // Only chats whose last message is someone else's and still "sent".
            it.lastMessageSenderId.isNotEmpty() && it.lastMessageSenderId != myUid && it.lastMessageStatus == "sent" &&
                now - (lastDeliveredAckByChatMs[id] ?: 0L) > 30_000L
        }
        // The helper does the marking; this method only picks the chats.
        markPendingChatsDelivered(pending)
    }

    /** After sign-in: the user's chats and their latest messages into the local store. */
    suspend fun syncChatsAndHistory(): Int {
        val uid = currentUserId
        // Signed out returns 0.
        if (uid.isBlank()) return 0
        val chats = try {
            // A fetch failure returns 0 and leaves the store untouched. Quota errors start the
            // main shield.
            SyncChatsSnapshotFetch(this, uid)().documents.mapNotNull { it.toChatCompat() }
        } catch (e: Exception) {
            if (isQuotaException(e)) activateQuotaShield(context, e)
            return 0
        }
        // Chats are stored and announced first, so the list shows before the history arrives.
        localStore.upsertChats(chats)
        localUpdateBus.tryEmit("chats")
        // The returned count comes from HistoryHydrator.
        return HistoryHydrator(chats, this).hydrate()
    }

    // ── Presence, typing and the relay ────────────────────────────────

    suspend fun updateOnlineStatus(isOnline: Boolean) {
        val uid = currentUserId
        if (uid.isBlank()) return
        // The relay is told first, then Firestore through the helper, stamped with now.
        core.relayClient.sendPresenceUpdate(isOnline)
        updateOnlineStatusBody(uid, isOnline, Timestamp.now())
    }

    fun setTypingStatus(chatId: String, isTyping: Boolean) {
        val myUid = currentUserId
        if (myUid.isBlank() || chatId.isBlank()) return
        // Typing goes only over the relay, never to Firestore. The recipients are every
        // participant but me, found as in sendMessage.
        val recipients = (localStore.getChat(chatId)?.participantIds ?: extractParticipantsFromDirectChatId(chatId, myUid)).filter { it != myUid }
        core.relayClient.sendTyping(chatId, recipients, isTyping)
    }

    /** Connects the relay when the app config names one (blank means the relay is off). */
    fun ensureRelayConnected() {
        val uid = currentUserId
        val url = localStore.getAppConfig()?.relayServerUrl.orEmpty()
        // Needs a signed-in user and a relay URL in the stored config; otherwise nothing happens.
        if (uid.isBlank() || url.isBlank()) return
        // The connection gets my push token (blank if my profile is not cached) and whether the
        // app is in the foreground.
        core.relayClient.connect(url, uid, cachedMyProfile?.fcmToken.orEmpty(), NotificationHelper.isAppInForeground())
    }

    fun resetRelayBackoffIfNeeded() {
        core.relayClient.reconnectNowIfNeeded()
    }

    /**
     * put writes the event name as "type" into the caller's own JSONObject. The second argument to
     * sendRaw is true.
     */
    fun sendCallRelaySignal(event: String, body: JSONObject): Boolean =
        core.relayClient.sendRaw(body.put("type", event), true)

    private fun sendReceipt(chatId: String, messageId: String, status: String, senderId: String) {
        // A receipt goes only to the message's sender. Without a sender nothing is sent.
        if (senderId.isBlank()) return
        core.relayClient.sendRaw(
            JSONObject().put("type", "receipt").put("chatId", chatId).put("messageId", messageId)
                .put("status", status).put("recipientIds", JSONArray(listOf(senderId)))
        )
    }

    fun registerRelayReceiver(callId: String, receiver: (String, JSONObject) -> Unit) {
        // The receiver is stored before the backlog is flushed.
        core.callRelayReceivers[callId] = receiver
        // remove() takes both the backlog and the stashed ending signal, so neither is delivered
        // twice.
        flushCallRelay(core.pendingCallRelay.remove(callId), core.stashedBreakingSignals.remove(callId),
            System.currentTimeMillis(), receiver, callId)
    }

    fun unregisterRelayReceiver(callId: String) {
        // Signals for this call that arrive after this are queued again.
        core.callRelayReceivers.remove(callId)
    }

    /** Frames from the relay: presence, typing, relayed messages and receipts, call signals. */
    internal fun handleIncomingRelayFrame(sharedCore: RepositoryCore, type: String, json: JSONObject) {
        // Every case returns early on a missing key. Each handled frame ends by telling the
        // matching listeners through the bus.
        when (type) {
            "presence" -> {
                val uid = json.optString("uid")
                if (uid.isEmpty()) return
                // Missing fields read as false and 0. A lastSeen of 0 keeps Firestore's value when
                // the profile is merged.
                sharedCore.relayPresence[uid] = json.optBoolean("isOnline") to json.optLong("lastSeen")
                // The cached profile takes the new presence and keeps its original cache time.
                profileCache[uid]?.let { (p, at) -> profileCache[uid] = mergeWithRelayPresence(uid, p) to at }
                localUpdateBus.tryEmit("user_$uid")
            }
            "typing" -> {
                val chatId = json.optString("chatId")
                val from = json.optString("fromUid")
                if (chatId.isEmpty() || from.isEmpty()) return
                // compute updates the chat's typing set atomically. Example: {a} and "b typing"
                // give {a, b}, then "a stopped" gives {b}.
                sharedCore.relayTyping.compute(chatId) { _, now ->
                    if (json.optBoolean("isTyping")) (now ?: emptySet()) + from else (now ?: emptySet()) - from
                }
                // "chat_<id>" lets an open chat refresh its typing line. normalizeAndSortChats
                // also reads relayTyping.
                localUpdateBus.tryEmit("chat_$chatId")
            }
            "message" -> {
                // A frame without a message object ends here.
                val msg = localStore.jsonToMessage(json.optJSONObject("message") ?: return)
                // My own messages echoed back, and messages with no chat id, are ignored.
                if (msg.chatId.isEmpty() || msg.senderId == currentUserId) return
                localStore.upsertRelayMessage(msg)
                sharedCore.inMemoryMessagesByChat.remove(msg.chatId)
                localUpdateBus.tryEmit("msg_${msg.chatId}")
            }
            "receipt" -> {
                val chatId = json.optString("chatId")
                val status = json.optString("status")
                val now = System.currentTimeMillis()
                // readAt is set only for "read", and the actor is the frame's fromUid. The bus
                // fires only when the store reports a change.
                if (localStore.updateMessageStatus(chatId, json.optString("messageId"), status,
                        deliveredAtMs = now, readAtMs = if (status == "read") now else 0L, actorUid = json.optString("fromUid"))) {
                    sharedCore.inMemoryMessagesByChat.remove(chatId)
                    localUpdateBus.tryEmit("msg_$chatId")
                }
            }
            else -> if (type.startsWith("call_")) {
                val callId = json.optString("callId")
                // A call signal without callId is dropped.
                if (callId.isEmpty()) return
                val receiver = sharedCore.callRelayReceivers[callId]
                if (receiver != null) {
                    // With a receiver registered, the signal goes straight to it, on this
                    // coroutine.
                    receiver(type, json)
                } else {
                    val now = System.currentTimeMillis()
                    // Queued with its arrival time. The list is synchronized because frames are
                    // handled in separate coroutines on the IO dispatcher and may add at the same
                    // time.
                    sharedCore.pendingCallRelay.getOrPut(callId) { java.util.Collections.synchronizedList(mutableListOf()) }
                        .add(Triple(type, json, now))
                    // Ending signals are also stashed, the latest per call, and handed to
                    // flushCallRelay separately at registration.
                    if (type == "call_ended" || type == "call_rejected" || type == "call_busy") {
                        sharedCore.stashedBreakingSignals[callId] = type to now
                    }
                }
            }
        }
    }

    // ── Notifications ─────────────────────────────────────────────────

    /** Hands this user's notifications to [deliver] until the registration is removed. */
    fun listenForUserNotifications(consumerKey: String, deliver: (NotificationItem) -> Unit): ListenerRegistration? {
        val myUid = currentUserId
        // Signed out returns null and registers nothing.
        if (myUid.isBlank()) return null
        // A second call with the same key replaces its callback.
        notifConsumers[consumerKey] = deliver
        synchronized(notifLock) {
            // A new listener starts when the uid changed or no listener job is active; otherwise
            // the running one is shared.
            if (sharedNotifUid != myUid || notifJob?.isActive != true) {
                // The old listener is cancelled before the shared fields are reset for the new
                // uid.
                notifJob?.cancel()
                sharedNotifUid = myUid
                sharedNotifFirstLoad = true
                sharedNotifStartMs = System.currentTimeMillis()
                // Launched on the shared scope, so it outlives the screen that asked for it.
                notifJob = repoScope.launch { runNotificationListener(this@DorvefenRepository, this, myUid) }
            }
        }
        return ListenerRegistration {
            // remove(key, value) removes the entry only while it still holds this callback, so an
            // older registration cannot evict a newer one with the same key.
            notifConsumers.remove(consumerKey, deliver)
            // The listener stops only when no consumer is left.
            if (notifConsumers.isEmpty()) synchronized(notifLock) { notifJob?.cancel(); notifJob = null }
        }
    }

    /**
     * Seen marks are per consumer, so the same notification can be shown once by each.
     */
    fun hasSeenNotification(id: String, consumerKey: String): Boolean = "$consumerKey:$id" in seenNotifications

    fun markNotificationSeen(id: String, consumerKey: String) {
        seenNotifications.add("$consumerKey:$id")
    }

    suspend fun updateFcmToken(token: String) {
        val uid = currentUserId
        // Signed out or a blank token: nothing is saved.
        if (uid.isBlank() || token.isBlank()) return
        firestore.collection("users").document(uid).set(mapOf("fcmToken" to token), SetOptions.merge()).await()
        // Kept in the cached profile so ensureRelayConnected passes the new token; without a
        // cached profile the relay gets a blank one.
        cachedMyProfile?.let { cachedMyProfile = it.copy(fcmToken = token) }
        ensureRelayConnected()
    }

    /** Stores a pushed message locally, with its chat's preview, before the chat has synced. */
    suspend fun saveIncomingFcmMessage(
        chatId: String,
        messageId: String,
        senderId: String,
        senderName: String,
        senderPhoto: String = "",
        text: String,
        mediaType: String = "text",
        createdAtMs: Long,
        groupName: String = "",
        isGroup: Boolean = false
    ) {
        // A blank chat or message id stores nothing.
        if (chatId.isBlank() || messageId.isBlank()) return
        // createdAtMs 0 gives a timestamp at the epoch.
        val ts = Timestamp(java.util.Date(createdAtMs))
        // Stored as "delivered", since it has reached this phone.
        localStore.upsertRelayMessage(Message(id = messageId, chatId = chatId, senderId = senderId, senderName = senderName,
            senderPhoto = senderPhoto, text = text, mediaType = mediaType, timestamp = ts, status = "delivered"))
        // Null when the chat cannot be found or built; then only the message is stored.
        val chat = getOrBuildChatForNotification(chatId, senderId, senderName, senderPhoto, text, createdAtMs)
        if (chat != null) {
            // Example: 2 unread before gives 3. My uid is read from auth, so signed out it counts
            // under "".
            val unread = (chat.unreadCounts[currentUserId] ?: 0L) + 1L
            // isGroup and groupName only fill gaps: a stored group stays a group and keeps its
            // name.
            localStore.upsertChat(chat.copy(
                lastMessage = text, lastMessageType = mediaType, lastMessageSenderId = senderId, lastMessageTimestamp = ts,
                isGroup = chat.isGroup || isGroup, groupName = chat.groupName.ifEmpty { groupName },
                unreadCounts = chat.unreadCounts + (currentUserId to unread)
            ))
        }
        // Message list and chat list re-read the store.
        core.inMemoryMessagesByChat.remove(chatId)
        localUpdateBus.tryEmit("msg_$chatId")
        localUpdateBus.tryEmit("chats")
    }

    /** The chat a notification points at: local, then remote, else a direct chat built from it. */
    suspend fun getOrBuildChatForNotification(
        chatId: String,
        senderId: String,
        senderName: String,
        senderPhoto: String = "",
        messageText: String,
        createdAt: Long
    ): Chat? {
        // Unusable ids return null at once.
        if (!isValidFirestoreDocId(chatId)) return null
        // A stored chat is returned without any network call.
        localStore.getChat(chatId)?.let { return it }
        val remote = try {
            // The server gets 3 s. A timeout, a missing document or an error falls through to
            // building a chat.
            withTimeoutOrNull(3_000L) { getChatDocument(this@DorvefenRepository, chatId) }
                ?.takeIf { it.exists() }?.toChatCompat()
        } catch (_: Exception) { null }
        if (remote != null) {
            // A server copy is stored so later calls find it locally.
            localStore.upsertChat(remote)
            return remote
        }
        val myUid = currentUserId
        // Without me or a sender there is nothing to build.
        if (myUid.isBlank() || senderId.isBlank()) return null
        // A createdAt of 0 or less uses now.
        val ms = if (createdAt > 0L) createdAt else System.currentTimeMillis()
        // Only the sender's name and photo are known, so my own entries are left out of the maps.
        // An id starting with "group_" is flagged a group even though only two participants are
        // known.
        val built = Chat(
            id = chatId, chatId = chatId,
            participantIds = listOf(myUid, senderId).distinct(),
            participantNames = mapOf(senderId to senderName),
            participantPhotos = mapOf(senderId to senderPhoto),
            lastMessage = messageText, lastMessageSenderId = senderId,
            lastMessageTimestamp = Timestamp(java.util.Date(ms)),
            isGroup = chatId.startsWith("group_")
        )
        // Stored and announced, so the list shows the chat before it syncs.
        localStore.upsertChat(built)
        localUpdateBus.tryEmit("chats")
        return built
    }

    // ── Calls ─────────────────────────────────────────────────────────

    suspend fun updateCallStatus(chatId: String, callId: String, status: String, peerIds: List<String> = emptyList()) =
        updateCallStatusBody(callId, chatId, status, peerIds)

    internal suspend fun writeCallStatus(ref: com.google.firebase.firestore.DocumentReference, map: Map<String, Comparable<*>>) {
        // Thin wrapper so the call-status helpers write through this repository.
        UpdateCallStatusWrite(ref, map)()
    }

    /**
     * Thin wrapper for the call-status helpers' reads.
     */
    internal suspend fun fetchCallDoc(ref: com.google.firebase.firestore.DocumentReference): DocumentSnapshot =
        CallDocFetch(ref)()

    suspend fun ackCallRing(chatId: String, callId: String, callerId: String) {
        val myUid = currentUserId
        // Signed out or a blank call id does nothing.
        if (myUid.isBlank() || callId.isBlank()) return
        // A blank chat id becomes "direct_calls", the same fallback callDocRef and markCallJoined
        // use.
        val safeChatId = chatId.ifBlank { "direct_calls" }
        ackCallRingWrite(safeChatId, callId, myUid)
        // The caller is told over the relay that this phone is ringing. Without a caller id, only
        // the write above happens.
        if (callerId.isNotBlank()) {
            sendCallRelaySignal("call_ring_ack", JSONObject().put("chatId", safeChatId).put("callId", callId)
                .put("recipientIds", JSONArray(listOf(callerId))))
        }
    }

    // ── Sign-in, registration and the session ────────────────────────

    /** user_credentials ids: "email_<address>" claims an e-mail, "uname_<username>" a username. */
    private fun emailCredKey(email: String): String = "email_" + email.trim().lowercase(Locale.ROOT)

    private fun cleanUsername(username: String): String {
        // Example: " @Pookie.Cat " becomes "pookie.cat".
        val clean = username.trim().removePrefix("@").lowercase(Locale.ROOT)
        // "ab" (too short) or "hi there" (space) throws IllegalArgumentException with this
        // message.
        require(Regex("[a-z0-9._]{3,20}").matches(clean)) { "Username must be 3-20 letters, digits, '.' or '_'." }
        return clean
    }

    /** Registers: the identity preflight, the auth account, then the claims and the profile in one transaction. */
    suspend fun registerWithEmail(
        email: String,
        password: String,
        username: String,
        displayName: String,
        phoneNumber: String = "",
        age: Int = 0,
        gender: String = "",
        photoUrl: String = "",
        about: String = "Hey there! I am using Pookie Chat."
    ): UserProfile {
        // The address is kept lower-cased as typed and also folded to its canonical form. Both
        // forms are checked and claimed below.
        val cleanEmail = email.trim().lowercase(Locale.ROOT)
        val canonEmail = canonicalEmailKey(cleanEmail)
        // A bad username throws before anything is read or created.
        val uname = cleanUsername(username)
        require(displayName.isNotBlank()) { "Please enter your name." }
        // Runs before the auth account is created, so a taken name or e-mail fails with no account
        // made.
        checkRegistrationAvailability(this, uname, cleanEmail, canonEmail, emailCredKey(canonEmail))
        // Auth errors propagate to the caller as thrown.
        val uid = auth.createUserWithEmailAndPassword(cleanEmail, password).await().user?.uid
            ?: throw IllegalStateException("Registration failed. Please try again.")
        // The auth account gets the trimmed name before the profile exists.
        setAccountDisplayName(displayName.trim())
        val profile = UserProfile(id = uid, username = uname, displayName = displayName.trim(), phoneNumber = phoneNumber.trim(),
            email = cleanEmail, canonicalEmail = canonEmail, age = age, gender = gender, photoUrl = photoUrl, about = about)
        // Passed to the transaction with the three claim references.
        val credData = mapOf<String, Comparable<*>>("email" to cleanEmail, "canonicalEmail" to canonEmail, "username" to uname,
            "userId" to uid, "authProvider" to "email", "createdAt" to Timestamp.now())
        val creds = firestore.collection("user_credentials")
        try {
            // The claim documents are the canonical e-mail, the e-mail as typed, and
            // "uname_<name>", with the new profile document.
            firestore.runTransaction(RegisterWithEmailPasswordTransaction(creds.document(emailCredKey(canonEmail)), cleanEmail, canonEmail,
                creds.document(emailCredKey(cleanEmail)), creds.document("uname_$uname"), uname, credData,
                firestore.collection("users").document(uid), profile)).await()
        } catch (e: Exception) {
            // Any transaction failure signs out before rethrowing, so the app is not left signed
            // in without a profile.
            auth.signOut()
            throw e
        }
        // The password is passed on to the saved account entry.
        return startSession(profile, "email", password)
    }

    suspend fun signInWithEmail(email: String, password: String): UserProfile {
        // Auth errors propagate unchanged. The e-mail is only trimmed, not lower-cased.
        val uid = auth.signInWithEmailAndPassword(email.trim(), password).await().user?.uid
            ?: throw IllegalStateException("Sign-in failed. Please try again.")
        // An auth user with no profile document is signed out again.
        return finishSignIn(uid, "email", password) ?: run {
            auth.signOut()
            throw IllegalStateException("No Pookie Chat profile was found for this account.")
        }
    }

    /** The signed-in [uid]'s profile with its session claimed; null when it has none yet. A deleted account is refused. */
    private suspend fun finishSignIn(uid: String, authMethod: String, password: String = ""): UserProfile? {
        // Wrapped in a Ref because DeletedSelfTask takes the uid that way.
        val uidRef = Ref.ObjectRef<String?>().apply { element = uid }
        // A deleted-account record for this uid ends sign-in: local traces are purged and
        // AccountDeletedException is thrown.
        if (DeletedSelfTask(uidRef, this).execute()?.value?.exists() == true) {
            handlePermanentAccountDeletionLogout(uid)
            throw AccountDeletedException(uid)
        }
        // A missing or unparseable profile returns null. signInWithEmail then signs out, and
        // signInWithPhone creates a profile.
        val profile = fetchUidUserOutcome(uid)?.value?.toUserProfileCompat() ?: return null
        return startSession(profile, authMethod, password)
    }

    /** Refuses a banned account, claims the phone session and remembers the account on this phone. */
    private suspend fun startSession(profile: UserProfile, authMethod: String, password: String = ""): UserProfile {
        // Ban and phone-session checks run before anything is cached.
        try {
            if (profile.isBanned) throw AccountBannedException(profile)
            claimPhoneSession(profile)
        } catch (e: Exception) {
            // Any failure, including ActiveOnAnotherPhoneException, signs out before rethrowing,
            // so a refused user is left with no session.
            auth.signOut()
            throw e
        }
        // My profile goes into all three caches.
        cachedMyProfile = profile
        profileCache[profile.id] = profile to System.currentTimeMillis()
        localStore.upsertUser(profile)
        // Remembered on this phone with the sign-in method and password given.
        SavedAccountStore(context).saveAccount(SavedAccountEntry(profile.id, profile.displayName, profile.username, profile.email,
            profile.photoUrl, authMethod, password))
        return profile
    }

    /** One phone per account: refused while another phone holds the session and is online, else taken with a new token. */
    suspend fun claimPhoneSession(profile: UserProfile) {
        val store = SavedAccountStore(context)
        // The same device id each time on this phone, from the saved-account store.
        val devId = store.getOrCreateDeviceId()
        // Server within 3.5 s, else the cache. A null snapshot skips the check, and the session is
        // taken.
        val snap = fetchAuthDocument(firestore.collection("users").document(profile.id), 3500L, true).value
        val otherDev = snap?.getString("activePhoneDeviceId").orEmpty()
        // Example: stored "dev-B" and online, with this phone "dev-A", is refused. The same with
        // isOnline false is taken over, and a matching id is always allowed.
        if (otherDev.isNotEmpty() && otherDev != devId && snap?.getBoolean("isOnline") == true) {
            val name = snap.getString("activePhoneDeviceName").orEmpty().ifBlank { "another phone" }
            throw ActiveOnAnotherPhoneException(name, profile.id, "Your account is active on $name. Sign out there first.")
        }
        // A new session token is made and stored here, then written with this phone's id, name and
        // time.
        claimPhoneSessionWrite(devId, store.getDeviceDisplayName(), store.createAndPersistSessionToken(), System.currentTimeMillis(),
            profile.canonicalEmail, this, profile.id)
    }

    /**
     * Google sign-in with the deleted-account checks: the e-mail's claim, the uid's own profile and the
     * tombstones decide between the existing account and a new one. Returns the profile and whether it is new.
     */
    suspend fun signInWithGoogle(idToken: String, email: String, displayName: String, photoUrl: String = ""): Pair<UserProfile, Boolean> {
        val cleanEmail = email.trim().lowercase(Locale.ROOT)
        val canonEmail = canonicalEmailKey(cleanEmail)
        val firebaseUid = Ref.ObjectRef<String?>()
        // The Google credential signs in first. uid is "" if no user came back.
        firebaseUid.element = auth.signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)).await().user?.uid
        val uid = firebaseUid.element.orEmpty()
        // Filled in by the preflight block: whether any server read succeeded, whether quota was
        // hit, a profile already claiming this e-mail, and tombstone uids.
        val anyRemoteSucceeded = Ref.BooleanRef()
        val hitQuotaError = Ref.BooleanRef()
        val existingProfile = Ref.ObjectRef<UserProfile?>()
        val deletedTombstoneUids = mutableSetOf<String>()
        try {
            // coroutineScope waits for every read the block starts and rethrows the first failure,
            // which then signs out below.
            coroutineScope {
                SignInWithGoogleCredentialBlock(anyRemoteSucceeded, Ref.BooleanRef(), hitQuotaError, this@DorvefenRepository,
                    deletedTombstoneUids, Ref.BooleanRef(), firebaseUid, existingProfile, emailCredKey(canonEmail)).execute(this)
            }
            existingProfile.element?.let {
                // A profile for this e-mail under another uid belongs to a password account, so
                // sign-in is refused.
                if (it.id != uid) throw IllegalArgumentException("This email is registered with a password. Please Log In with it.")
                // The same uid means a returning user; false marks it as not new.
                return startSession(it, "google") to false
            }
            // A deleted-account record for this uid ends sign-in.
            if (DeletedSelfTask(firebaseUid, this).execute()?.value?.exists() == true) throw AccountDeletedException(uid)
            // With no server read succeeding, the e-mail checks proved nothing, so sign-in stops
            // instead of creating a possible duplicate. The message depends on whether quota was
            // the cause.
            if (!anyRemoteSucceeded.element) throw IllegalStateException(
                if (hitQuotaError.element) "Server is busy. Please try again in a minute." else "Network problem. Please try again.")
            // Uids of deleted accounts with this canonical e-mail are collected for the
            // transaction.
            DeletedByCanonTask(this, canonEmail).execute().value?.documents?.forEach { deletedTombstoneUids += it.id }
        } catch (e: Exception) {
            // Every failure above signs the Google user out before rethrowing.
            auth.signOut()
            throw e
        }
        // A blank Google name falls back to the part of the e-mail before '@'.
        val profile = UserProfile(id = uid, username = generateAutoUsername(displayName, uid), email = cleanEmail, canonicalEmail = canonEmail,
            displayName = displayName.trim().ifBlank { cleanEmail.substringBefore('@') }, photoUrl = photoUrl)
        val creds = firestore.collection("user_credentials")
        try {
            // Takes the claim documents for both e-mail forms, the tombstone uids and the new
            // profile.
            firestore.runTransaction(SignInWithGoogleTransaction(creds.document(emailCredKey(canonEmail)), deletedTombstoneUids, cleanEmail,
                canonEmail, profile.username, uid, firestore.collection("users").document(uid), profile, creds.document(emailCredKey(cleanEmail)))).await()
        } catch (e: Exception) {
            auth.signOut()
            // The transaction reports an e-mail claimed in the meantime through this exact message
            // text.
            if (e.message == "DUPLICATE_EMAIL_RACE") throw IllegalArgumentException("Only 1 account is allowed per Gmail/email! Please Log In.")
            throw e
        }
        // true marks the profile as new.
        return startSession(profile, "google") to true
    }

    /** Sends the SMS code; [onCodeSent] gets the verification id, an instant verification signs in at once. */
    fun startPhoneVerification(
        activity: Activity,
        phoneNumber: String,
        onCodeSent: (String, PhoneAuthProvider.ForceResendingToken) -> Unit,
        onAutoVerified: (PhoneAuthCredential) -> Unit,
        onFailed: (String) -> Unit
    ) {
        val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                // Auto-verification signs in on the shared scope, away from the callback thread.
                repoScope.launch { PhoneAuthAutoVerificationAction(this@DorvefenRepository, credential, onAutoVerified, onFailed)() }
            }

            override fun onVerificationFailed(e: FirebaseException) {
                // A failure without a message gets a generic one.
                PhoneAuthVerificationFailedAction(onFailed, e.message ?: "Verification failed. Please try again.")()
            }

            override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {
                PhoneAuthCodeSentAction(onCodeSent, verificationId, token)()
            }
        }
        // Waits up to 60 s for the code to be read automatically.
        PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(auth).setPhoneNumber(phoneNumber.trim())
            .setTimeout(60L, TimeUnit.SECONDS).setActivity(activity).setCallbacks(callbacks).build())
    }

    /**
     * Signs in with the SMS code (a blank [verificationId]: already signed in by auto-verification).
     * A new number gets a profile; returns it and whether it is new.
     */
    suspend fun signInWithPhone(phoneNumber: String, verificationId: String = "", smsCode: String = ""): Pair<UserProfile, Boolean> {
        // With a verification id the code is checked here, and a wrong code throws from this
        // sign-in.
        if (verificationId.isNotBlank()) auth.signInWithCredential(PhoneAuthProvider.getCredential(verificationId, smsCode)).await()
        // Whoever is signed in then is used. No user throws.
        val uid = currentUserId.ifBlank { throw IllegalStateException("Verification failed. Please try again.") }
        // An existing profile signs in as not new.
        finishSignIn(uid, "phone")?.let { return it to false }
        // A new number gets its phone number as its name and a "pookie_<four id characters>"
        // username, since the name given to the generator is empty.
        val profile = UserProfile(id = uid, username = generateAutoUsername("", uid), displayName = phoneNumber.trim(), phoneNumber = phoneNumber.trim())
        // Written whole, without merge.
        firestore.collection("users").document(uid).set(profile).await()
        return startSession(profile, "phone") to true
    }

    /** Saves the chosen username, claimed in user_credentials, with the profile details. */
    suspend fun updateProfileUsernameAndDetails(
        uid: String,
        username: String,
        displayName: String,
        phoneNumber: String,
        age: Int,
        gender: String,
        photoUrl: String,
        about: String
    ) {
        // A bad username throws before any read.
        val uname = cleanUsername(username)
        val claimRef = firestore.collection("user_credentials").document("uname_$uname")
        val owner = claimRef.get().await().getString("userId")
        // A claim owned by another uid is refused. An unclaimed name, or one already mine, goes
        // ahead.
        if (owner != null && owner != uid) throw IllegalArgumentException("Username '@$uname' is already taken. Please choose another.")
        val fields = mapOf("username" to uname, "displayName" to displayName, "phoneNumber" to phoneNumber, "age" to age,
            "gender" to gender, "photoUrl" to photoUrl, "about" to about)
        // The claim and the profile fields are committed together.
        firestore.batch().apply {
            set(claimRef, mapOf("username" to uname, "userId" to uid, "createdAt" to Timestamp.now()), SetOptions.merge())
            set(firestore.collection("users").document(uid), fields, SetOptions.merge())
        }.commitAndAwait()
        // Dropped so the next read goes to the server.
        profileCache.remove(uid)
        // For me, the profile is re-read and the auth name updated. For anyone else only the cache
        // entry is dropped.
        if (uid == currentUserId) { getUserProfile(uid); setAccountDisplayName(displayName) }
        localUpdateBus.tryEmit("user_$uid")
    }

    /** Gives the signed-in account my profile's name, which the quick replies send under. */
    private suspend fun setAccountDisplayName(name: String) {
        // With no signed-in user nothing happens.
        currentUser?.updateProfile(UserProfileChangeRequest.Builder().setDisplayName(name).build())?.await()
    }

    /** The accounts saved on this phone, after dropping those deleted on the server. */
    suspend fun loadSavedAccounts(): List<SavedAccountEntry> {
        val store = SavedAccountStore(context)
        // Runs inside coroutineScope, so this returns only once the pruning has finished; the list
        // is then read again.
        coroutineScope { PruneDeletedAccounts(store.getSavedAccounts(), this@DorvefenRepository, Ref.BooleanRef())(this) }
        return store.getSavedAccounts()
    }

    /** Signs out at once; the session fields are cleared in the background unless another phone took over. */
    fun signOut() {
        val prevUid = currentUserId
        val store = SavedAccountStore(context)
        // The worker captures the device id and session token before the token is cleared below.
        val worker = SignOutWorker(store.getOrCreateDeviceId(), store.getSavedSessionToken(), this, prevUid)
        // The local sign-out steps all run at once. Only the server cleanup goes to the
        // background.
        store.clearSessionToken()
        core.relayClient.disconnect()
        auth.signOut()
        cachedMyProfile = null
        // The worker runs only if someone was signed in.
        if (prevUid.isNotBlank()) repoScope.launch { worker.run() }
    }

    /** After an admin deleted the account: drops it from this phone and signs out. */
    fun handlePermanentAccountDeletionLogout(uid: String) {
        // Read before purging so the e-mail and username can still be matched.
        val me = cachedMyProfile ?: getFastCachedProfile(uid)
        // The canonical key is folded from the profile's e-mail, not read from its stored
        // canonicalEmail.
        purgeUserFromLocalCaches(uid, me?.email.orEmpty(), canonicalEmailKey(me?.email.orEmpty()), me?.username.orEmpty())
        SavedAccountStore(context).clearSessionToken()
        // Relay and in-memory chats go before the auth sign-out.
        core.relayClient.disconnect()
        core.inMemoryChatsByUid.remove(uid)
        auth.signOut()
        cachedMyProfile = null
    }

    /** Emits true once when [uid]'s account is deleted: a tombstone, or the profile gone on the server. */
    fun observeCurrentAccountDeletion(uid: String): Flow<Boolean> = callbackFlow {
        // Shared by the bus job and the listener, so whichever sees the deletion first decides.
        val emittedDeleted = Ref.BooleanRef()
        val busJob = launch { ObserveCurrentAccountDeletionBusJob(uid, emittedDeleted, this@callbackFlow)() }
        // Listener errors are ignored, and only an existing record triggers.
        val reg = firestore.collection("deleted_accounts").document(uid).addSnapshotListener { snap, _ ->
            if (snap?.exists() == true) ObserveCurrentAccountDeletionFlowHelper.instance.triggerDeleted(emittedDeleted, this@callbackFlow)
        }
        awaitClose {
            busJob.cancel()
            reg.remove()
        }
    }

    /** Reads the app config (from the server when [force]) into the local store; a relay that answers is connected. */
    suspend fun refreshAppConfig(force: Boolean = false) {
        val config = try {
            // force reads from the server only. Otherwise the default source tries the server and
            // may fall back to the cache.
            firestore.collection("app_config").document("global_config").get(if (force) Source.SERVER else Source.DEFAULT).await()
                .toAppGlobalConfigCompat()
        } catch (e: Exception) {
            // Directory and config failures use the secondary shield. Any failure leaves config
            // null.
            if (isQuotaException(e)) activateSecondaryQuotaShield(context, e)
            null
        }
        // A failed read keeps the config stored earlier.
        if (config != null) {
            localStore.saveAppConfig(config)
            localUpdateBus.tryEmit("app_config")
        }
        // Drops trailing '/' and then one "/ws". Example: "host/ws/" becomes "host".
        val relayBase = localStore.getAppConfig()?.relayServerUrl.orEmpty().trimEnd('/').removeSuffix("/ws")
        // The health check runs on IO. Any exception counts as no answer, and only an answer leads
        // to connecting.
        if (relayBase.isNotBlank() && withContext(Dispatchers.IO) { runCatching { RelayHealthJsonText(relayBase)() }.getOrNull() } != null) {
            ensureRelayConnected()
        }
    }

    val appConfigFlow: Flow<AppGlobalConfig> get() = callbackFlow {
        // The stored config is sent at once, else the defaults.
        trySend(localStore.getAppConfig() ?: AppGlobalConfig())
        collectAppConfigUpdates(this)
    }

    /** Files (or renews) a banned user's appeal for the admin panel; the attempt count goes up each time. */
    suspend fun submitUnbanRequest(uid: String, displayName: String, phoneNumber: String, username: String, email: String, reason: String): UnbanRequest {
        require(reason.isNotBlank()) { "Please tell the Admin why your account should be unbanned." }
        // One request per user, under the uid.
        val ref = firestore.collection("unban_requests").document(uid)
        // The previous request keeps its first creation time and gains one attempt. Example:
        // attemptCount 2 becomes 3; with none before, 1 with createdAtMs now.
        val prev = ref.get().await().toUnbanRequestCompat()
        val nowMs = System.currentTimeMillis()
        val request = UnbanRequest(id = uid, userId = uid, username = username.trim().removePrefix("@"), displayName = displayName.trim(),
            phoneNumber = phoneNumber.trim(), email = email.trim(), reason = reason.trim(), attemptCount = (prev?.attemptCount ?: 0) + 1,
            createdAtMs = prev?.createdAtMs ?: nowMs, updatedAtMs = nowMs)
        // Written without merge, so an earlier status or admin note is replaced.
        ref.set(request).await()
        return request
    }

    /** Brings the account's chats and their recent messages back onto this phone. */
    suspend fun restoreChatBackup(): Int = syncChatsAndHistory()

    // ── Chat list, contacts, groups and explore ──────────────────────

    suspend fun setChatArchived(chatId: String, archived: Boolean) = setMyChatFlag(chatId, "archivedBy", archived)

    suspend fun setChatMuted(chatId: String, muted: Boolean) = setMyChatFlag(chatId, "mutedBy", muted)

    /**
     * Puts me into or out of a chat's per-user list (archivedBy, mutedBy), here and on the server.
     * A peer's uid in place of [chatId] (the mute callers mirror the flag under it) means the direct chat with them.
     */
    private suspend fun setMyChatFlag(chatId: String, field: String, on: Boolean) {
        // Signed out or an unusable id does nothing.
        val myUid = currentUserId
        if (myUid.isBlank() || !isValidFirestoreDocId(chatId)) return
        // Example: setChatMuted("bob", true) with no chat "bob" stored targets the direct chat id
        // built from my uid and "bob".
        val id = if (chatId.startsWith("direct_") || chatId.startsWith("group_") || localStore.getChat(chatId) != null) chatId
            else directChatIdFor(myUid, chatId)
        localStore.getChat(id)?.let { c ->
            val ids = (if (field == "archivedBy") c.archivedBy else c.mutedBy) - myUid + listOfNotNull(myUid.takeIf { on })
            localStore.upsertChat(if (field == "archivedBy") c.copy(archivedBy = ids) else c.copy(mutedBy = ids))
        }
        localUpdateBus.tryEmit("chats")
        try {
            // update() fails on a missing document. Errors are only logged, and the local change
            // stays.
            firestore.collection("chats").document(id).update(field, if (on) FieldValue.arrayUnion(myUid) else FieldValue.arrayRemove(myUid)).await()
        } catch (e: Exception) {
            Log.w(TAG, "$field of $id not saved: ${e.message}")
        }
    }

    /** Locks the chat (Chat.isLocked, its one lock flag), here and on the server. */
    suspend fun setChatLocked(chatId: String, locked: Boolean) {
        if (currentUserId.isBlank() || !isValidFirestoreDocId(chatId)) return
        // Only a stored chat is changed locally. The bus fires regardless.
        localStore.getChat(chatId)?.let { localStore.upsertChat(it.copy(isLocked = locked)) }
        localUpdateBus.tryEmit("chats")
        try {
            // Errors are only logged.
            firestore.collection("chats").document(chatId).update("isLocked", locked).await()
        } catch (e: Exception) {
            Log.w(TAG, "Lock of $chatId not saved: ${e.message}")
        }
    }

    /** Hides the chat's messages so far from me (Message.deletedFor), on the server and here; the others keep theirs. */
    suspend fun clearChatMessages(chatId: String) {
        val myUid = currentUserId
        if (myUid.isBlank() || !isValidFirestoreDocId(chatId)) return
        // Every message is read, then updated in batches of 400, below Firestore's limit of 500
        // writes per batch.
        firestore.collection("chats").document(chatId).collection("messages").get().await().documents.chunked(400).forEach { part ->
            firestore.batch().apply { part.forEach { update(it.reference, mapOf("deletedFor" to FieldValue.arrayUnion(myUid))) } }.commitAndAwait()
        }
        // Up to 5 000 stored messages get me added to deletedFor, without duplicates.
        localStore.getMessages(chatId, 5_000).forEach { localStore.upsertMessage(it.copy(deletedFor = (it.deletedFor + myUid).distinct())) }
        core.inMemoryMessagesByChat.remove(chatId)
        localUpdateBus.tryEmit("msg_$chatId")
    }

    /** Deletes the chat for me: its history is cleared, and it leaves my list until a newer message (Chat.clearedAtMs). */
    suspend fun deleteChat(chatId: String) {
        val myUid = currentUserId
        if (myUid.isBlank() || !isValidFirestoreDocId(chatId)) return
        // The history is cleared first. If that throws, the clear time is not written.
        clearChatMessages(chatId)
        val nowMs = System.currentTimeMillis()
        // "clearedAtMs.<uid>" is a field path, so only my entry changes.
        firestore.collection("chats").document(chatId).update("clearedAtMs.$myUid", nowMs).await()
        localStore.getChat(chatId)?.let { localStore.upsertChat(it.copy(clearedAtMs = it.clearedAtMs + (myUid to nowMs))) }
        localUpdateBus.tryEmit("chats")
    }

    /**
     * Holds one JSON array of {name, phone} per uid, under the uid as key.
     */
    private fun savedContactsPrefs() = context.getSharedPreferences("dorvefen_saved_contacts", Context.MODE_PRIVATE)

    /** The contacts saved through the app by the signed-in user, as (name, phone). */
    fun getSavedDorvefenContacts(): List<Pair<String, String>> {
        // No entry reads as an empty list.
        val arr = JSONArray(savedContactsPrefs().getString(currentUserId, null) ?: "[]")
        return (0 until arr.length()).map { arr.getJSONObject(it).let { o -> o.optString("name") to o.optString("phone") } }
    }

    /** Saves a contact in the app's list and, where the app may write contacts, in the phone's address book. */
    fun addContactToDevicePhone(name: String, phone: String) {
        if (phone.isBlank()) throw IllegalArgumentException("Please enter a phone number.")
        // An entry with the same phone is replaced and the new one goes last. Example:
        // [(A,1),(B,2)] plus (C,1) gives [(B,2),(C,1)].
        val saved = getSavedDorvefenContacts().filter { it.second != phone } + (name to phone)
        savedContactsPrefs().edit().putString(currentUserId,
            JSONArray(saved.map { JSONObject().put("name", it.first).put("phone", it.second) }).toString()).apply()
        try {
            val data = ContactsContract.Data.CONTENT_URI
            // Three inserts applied together: a raw contact with no account, then its name and
            // phone rows, which point back to the first insert's id through back reference 0.
            context.contentResolver.applyBatch(ContactsContract.AUTHORITY, arrayListOf(
                ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build(),
                ContentProviderOperation.newInsert(data).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build(),
                ContentProviderOperation.newInsert(data).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone).build()
            ))
        } catch (e: Exception) {
            // A failure, such as a missing contacts permission, is only logged. The in-app list is
            // already saved.
            Log.w(TAG, "Contact not added to the phone: ${e.message}")
        }
    }

    /** The user with this phone number (last ten digits alike), else a new profile for it under users/phone_<digits>. */
    suspend fun findOrCreateUserByPhone(phone: String, name: String): UserProfile {
        // The last ten digits. Example: "+1 (555) 123-4567" gives "5551234567".
        val digits = phone.filter { it.isDigit() }.takeLast(10)
        // Fewer than six digits is refused.
        if (digits.length < 6) throw IllegalArgumentException("Please enter a valid phone number.")
        // Stored users are compared on their last ten digits too.
        localStore.getAllUsers(currentUserId).firstOrNull { it.phoneNumber.filter { c -> c.isDigit() }.takeLast(10) == digits }?.let { return it }
        val found = try {
            // The server match is on the phone string exactly as typed, unlike the local match.
            firestore.collection("users").whereEqualTo("phoneNumber", phone).limit(1).get().await().documents.firstOrNull()?.toUserProfileCompat()
        } catch (e: Exception) {
            if (isQuotaException(e)) activateQuotaShield(context, e)
            null
        } ?: getUserProfile("phone_$digits")
        // A new profile is written under that id. Its username uses the name and the id's first
        // four characters, "phon".
        val profile = found ?: UserProfile(id = "phone_$digits", displayName = name.ifBlank { phone }, phoneNumber = phone,
            username = generateAutoUsername(name, "phone_$digits")).also { firestore.collection("users").document(it.id).set(it).await() }
        // Whatever is found or made is stored and announced.
        localStore.upsertUser(profile)
        localUpdateBus.tryEmit("users")
        return profile
    }

    // ── Chat detail: messages, reactions, stars, pins, wallpaper, blocking ───

    /** Applies [fields] to a message on the server and [local] to its stored copy. */
    private suspend fun changeMessage(chatId: String, messageId: String, fields: Map<String, Any>, local: (Message) -> Message) {
        // Signed out or unusable ids do nothing.
        if (currentUserId.isBlank() || !isValidFirestoreDocId(chatId) || !isValidFirestoreDocId(messageId)) return
        // The local change and the bus come first. An error from the server update reaches the
        // caller after the local change is already made.
        localStore.getMessage(chatId, messageId)?.let { localStore.upsertMessage(local(it)) }
        core.inMemoryMessagesByChat.remove(chatId)
        localUpdateBus.tryEmit("msg_$chatId")
        updateMessageFields(firestore.collection("chats").document(chatId).collection("messages").document(messageId), fields)
    }

    /**
     * Local first, then a server read whose errors propagate.
     */
    private suspend fun findMessage(chatId: String, messageId: String): Message? = localStore.getMessage(chatId, messageId)
        ?: firestore.collection("chats").document(chatId).collection("messages").document(messageId).get().await().toMessageCompat()

    /** The chat list's preview follows a change to the chat's last message. */
    private suspend fun updatePreviewIfLast(chatId: String, m: Message?, preview: String) {
        // The preview changes only when this message's timestamp equals the stored chat's
        // last-message timestamp.
        if (m != null && localStore.getChat(chatId)?.lastMessageTimestamp == m.timestamp) {
            updateChatFields(chatId, mapOf("lastMessage" to preview)) { it.copy(lastMessage = preview) }
        }
    }

    suspend fun editMessage(chatId: String, messageId: String, text: String) {
        // The message text and the edited mark change on both sides.
        changeMessage(chatId, messageId, mapOf("text" to text, "isEdited" to true)) { it.copy(text = text, isEdited = true) }
        // The message is found again for its timestamp.
        updatePreviewIfLast(chatId, findMessage(chatId, messageId), text)
    }

    /** For everyone the messages become "deleted" stubs; for me they join my deletedFor list. */
    suspend fun deleteMessages(chatId: String, messages: List<Message>, forEveryone: Boolean) {
        val myUid = currentUserId
        for (m in messages) {
            if (forEveryone) {
                // For everyone: text, media and reactions are blanked on both sides, and the
                // message document stays.
                changeMessage(chatId, m.id, mapOf("isDeleted" to true, "text" to "", "mediaUrl" to "", "reactions" to emptyMap<String, String>())) {
                    it.copy(isDeleted = true, text = "", mediaUrl = "", reactions = emptyMap())
                }
                // The passed message's timestamp is compared, with no fresh read.
                updatePreviewIfLast(chatId, m, "🚫 This message was deleted")
            } else {
                // Only my uid is added to deletedFor, without duplicates locally.
                changeMessage(chatId, m.id, mapOf("deletedFor" to FieldValue.arrayUnion(myUid))) { it.copy(deletedFor = (it.deletedFor + myUid).distinct()) }
            }
        }
    }

    /**
     * A new message of mine with the same content. No reply link and no thumbnail are carried
     * over.
     */
    suspend fun forwardMessage(targetChatId: String, msg: Message, senderName: String): Boolean =
        sendMessage(targetChatId, msg.text, senderName, msg.mediaType, msg.mediaUrl, videoSize = msg.documentSize, stickerId = msg.stickerId,
            isVideo = msg.stickerIsVideo, framesJson = msg.stickerFramesJson, locationLat = msg.latitude, locationLng = msg.longitude,
            locationAddress = msg.locationAddress)

    suspend fun toggleStarMessage(chatId: String, messageId: String) {
        val myUid = currentUserId
        // A message found nowhere returns here with nothing changed.
        val starred = findMessage(chatId, messageId)?.starredBy?.contains(myUid) ?: return
        // Adds or removes only my uid, based on the state just read.
        changeMessage(chatId, messageId, mapOf("starredBy" to if (starred) FieldValue.arrayRemove(myUid) else FieldValue.arrayUnion(myUid))) {
            it.copy(starredBy = if (starred) it.starredBy - myUid else (it.starredBy + myUid).distinct())
        }
    }

    /** One reaction per user: the same emoji again takes it back. */
    suspend fun toggleMessageReaction(chatId: String, messageId: String, emoji: String) {
        val myUid = currentUserId
        // true only when my current reaction is exactly this emoji. A different one is replaced.
        val same = findMessage(chatId, messageId)?.reactions?.get(myUid) == emoji
        // "reactions.<uid>" is a field path, so only my entry changes. FieldValue.delete removes
        // it.
        changeMessage(chatId, messageId, mapOf("reactions.$myUid" to if (same) FieldValue.delete() else emoji)) {
            it.copy(reactions = if (same) it.reactions - myUid else it.reactions + (myUid to emoji))
        }
    }

    /** The chat keeps one pinned message, shown above the timeline. */
    suspend fun pinMessage(chatId: String, messageId: String, pinned: Boolean, text: String) {
        // The message flag and the chat's pinned fields are written separately.
        changeMessage(chatId, messageId, mapOf("isPinned" to pinned)) { it.copy(isPinned = pinned) }
        // Unpinning clears both the pinned id and text on the chat.
        updateChatFields(chatId, mapOf("pinnedMessageId" to if (pinned) messageId else "", "pinnedMessageText" to if (pinned) text else "")) {
            it.copy(pinnedMessageId = if (pinned) messageId else "", pinnedMessageText = if (pinned) text else "")
        }
    }

    private suspend fun updateChatFields(chatId: String, fields: Map<String, Any>, local: (Chat) -> Chat) {
        // Signed out or an unusable id does nothing.
        if (currentUserId.isBlank() || !isValidFirestoreDocId(chatId)) return
        // Local first, then the bus, then a merged set whose errors reach the caller. Nested maps
        // merge key by key.
        localStore.getChat(chatId)?.let { localStore.upsertChat(local(it)) }
        localUpdateBus.tryEmit("chats")
        firestore.collection("chats").document(chatId).set(fields, SetOptions.merge()).await()
    }

    /** A colour ("" is the default background); it replaces a wallpaper photo. */
    suspend fun setChatWallpaper(chatId: String, hex: String) =
        updateChatFields(chatId, mapOf("wallpaperColor" to hex, "wallpaperImage" to "")) { it.copy(wallpaperColor = hex, wallpaperImage = "") }

    /**
     * Only the photo field is set, so a wallpaper colour already stored is kept with it.
     */
    suspend fun setChatWallpaperImage(chatId: String, base64: String) =
        updateChatFields(chatId, mapOf("wallpaperImage" to base64)) { it.copy(wallpaperImage = base64) }

    /**
     * The option string is stored as given. disappearingExpiryMs knows "24 hours", "7 days" and
     * "90 days", and anything else means off.
     */
    suspend fun setChatDisappearingTimer(chatId: String, opt: String) =
        updateChatFields(chatId, mapOf("disappearingTimer" to opt)) { it.copy(disappearingTimer = opt) }

    /** When a message sent now under [timer] expires; 0 for "Off". */
    fun disappearingExpiryMs(timer: String?): Long = when (timer) {
        "24 hours" -> System.currentTimeMillis() + 86_400_000L
        "7 days" -> System.currentTimeMillis() + 7 * 86_400_000L
        "90 days" -> System.currentTimeMillis() + 90 * 86_400_000L
        else -> 0L
    }

    /** My blockedUsers list and their blockedByUsers list, so both sides see the block. */
    suspend fun blockUser(uid: String, block: Boolean) {
        val myUid = currentUserId
        // Signed out or an unusable id does nothing.
        if (myUid.isBlank() || !isValidFirestoreDocId(uid)) return
        val users = firestore.collection("users")
        // "blockedTimestamps.<uid>" records when the block started and is deleted on unblock.
        users.document(myUid).update(mapOf("blockedUsers" to if (block) FieldValue.arrayUnion(uid) else FieldValue.arrayRemove(uid),
            "blockedTimestamps.$uid" to if (block) System.currentTimeMillis() else FieldValue.delete())).await()
        // Their blockedByUsers list changes too. update() needs both documents to exist.
        users.document(uid).update("blockedByUsers", if (block) FieldValue.arrayUnion(myUid) else FieldValue.arrayRemove(myUid)).await()
        // The live list and my cached profile follow only after both writes succeed.
        blockedUsersState.value = if (block) (blockedUsersState.value + uid).distinct() else blockedUsersState.value - uid
        cachedMyProfile?.let { cachedMyProfile = it.copy(blockedUsers = blockedUsersState.value) }
    }


    // ── Chat media: photos, videos, polls, voice notes, stickers ──────

    /** Sends a poll; false (nothing saved) when it lacks a question or two options, or writes are shielded. */
    suspend fun sendPollMessage(chatId: String, question: String, options: List<String>, allowMultiple: Boolean, senderName: String): Boolean {
        val myUid = currentUserId
        // Refused with nothing stored when signed out, with an unusable id, no question, fewer
        // than two options, or while shielded.
        if (myUid.isBlank() || !isValidFirestoreDocId(chatId) || question.isBlank() || options.size < 2 || isWriteQuotaActive()) return false
        val chatRef = firestore.collection("chats").document(chatId)
        val msgRef = chatRef.collection("messages").document()
        // The chat is found as in sendMessage.
        val chat = localStore.getChat(chatId) ?: try { chatRef.get().await().toChatCompat() } catch (_: Exception) { null }
        val nowTs = Timestamp.now()
        val me = cachedMyProfile ?: getFastCachedProfile(myUid)
        val message = Message(id = msgRef.id, chatId = chatId, senderId = myUid, senderName = senderName, senderPhoto = me?.photoUrl ?: "",
            mediaType = "poll", pollQuestion = question, pollOptions = options, pollAllowMultiple = allowMultiple, timestamp = nowTs)
        val displayText = "📊 Poll: $question"
        // Stored and announced before the server write.
        localStore.upsertMessage(message, true)
        core.inMemoryMessagesByChat.remove(chatId)
        localUpdateBus.tryEmit("msg_$chatId")
        // Recipients are found as in sendMessage.
        val recipients = (chat?.participantIds ?: extractParticipantsFromDirectChatId(chatId, myUid)).filter { it != myUid }
        chat?.let {
            localStore.upsertChat(it.copy(lastMessage = displayText, lastMessageType = "poll", lastMessageSenderId = myUid,
                lastMessageStatus = "sent", lastMessageTimestamp = nowTs, updatedAt = nowTs))
            localUpdateBus.tryEmit("chats")
        }
        // The result does not depend on writePollMessage. true means the poll was stored locally.
        writePollMessage(chatId, displayText, myUid, nowTs, recipients, msgRef, message)
        return true
    }

    /** My vote on a poll: the option alone, or toggled among my options when the poll allows several. */
    suspend fun votePoll(chatId: String, messageId: String, optionIndex: Int) {
        val myUid = currentUserId
        if (myUid.isBlank() || !isValidFirestoreDocId(chatId) || !isValidFirestoreDocId(messageId)) return
        val msgRef = firestore.collection("chats").document(chatId).collection("messages").document(messageId)
        val msg = localStore.getMessage(chatId, messageId) ?: msgRef.get().await().toMessageCompat() ?: return
        // My votes are one comma-separated string of option indexes. A missing entry is an empty
        // list.
        val mine = msg.pollVotes[myUid].orEmpty().split(",").filter { it.isNotBlank() }
        val opt = optionIndex.toString()
        // Example, multiple choice: "0,2" and a tap on 2 gives "0", a tap on 1 gives "0,2,1".
        // Single choice: the tapped index replaces everything.
        val vote = if (!msg.pollAllowMultiple) opt else (if (opt in mine) mine - opt else mine + opt).joinToString(",")
        // An empty vote deletes my entry instead of storing "".
        msgRef.update("pollVotes.$myUid", vote.ifEmpty { FieldValue.delete() }).await()
        // The server update comes first, so if it fails the stored copy stays as it was.
        localStore.upsertMessage(msg.copy(pollVotes = if (vote.isEmpty()) msg.pollVotes - myUid else msg.pollVotes + (myUid to vote)))
        core.inMemoryMessagesByChat.remove(chatId)
        localUpdateBus.tryEmit("msg_$chatId")
    }

    /** My sticker library, newest first; kept on this phone. */
    val customStickersFlow: Flow<List<com.dorvefen.app.model.CustomSticker>> get() = callbackFlow {
        // The stored stickers are sent at once.
        trySend(localStore.getCustomStickers())
        collectCustomStickersBus(this@DorvefenRepository)
    }

    fun saveCustomSticker(sticker: com.dorvefen.app.model.CustomSticker) {
        localStore.saveCustomSticker(sticker)
        // Announced so the sticker flow re-reads.
        localUpdateBus.tryEmit("custom_stickers")
    }

    /** Adds a sticker message's sticker to My Stickers. */
    fun saveCustomStickerFromMessage(message: Message) {
        // A data: URL is an inline image and goes to previewBase64. Any other mediaUrl is kept as
        // the sticker's emoji.
        val isData = message.mediaUrl.startsWith("data:")
        // A message with no stickerId gets "stk_msg_<messageId>". A blank text names it "Sticker".
        saveCustomSticker(com.dorvefen.app.model.CustomSticker(id = message.stickerId.ifBlank { "stk_msg_${message.id}" }, creatorId = message.senderId,
            name = message.text.ifBlank { "Sticker" }, emoji = if (isData) "" else message.mediaUrl, isVideo = message.stickerIsVideo,
            previewBase64 = if (isData) message.mediaUrl else "", framesJson = message.stickerFramesJson))
    }

    fun deleteCustomSticker(stickerId: String) {
        localStore.deleteCustomSticker(stickerId)
        // Announced so the sticker flow re-reads.
        localUpdateBus.tryEmit("custom_stickers")
    }


    // ── Group and contact profiles ────────────────────────────────────

    suspend fun setGroupRequireApproval(groupId: String, requireApproval: Boolean) =
        updateChatFields(groupId, mapOf("requireAdminApproval" to requireApproval)) { it.copy(requireAdminApproval = requireApproval) }

    suspend fun setGroupInfoPermission(groupId: String, onlyAdmins: Boolean) =
        updateChatFields(groupId, mapOf("onlyAdminsCanEditInfo" to onlyAdmins)) { it.copy(onlyAdminsCanEditInfo = onlyAdmins) }

    suspend fun setGroupMessagingPermission(groupId: String, onlyAdmins: Boolean) =
        updateChatFields(groupId, mapOf("onlyAdminsCanMessage" to onlyAdmins)) { it.copy(onlyAdminsCanMessage = onlyAdmins) }

    /** An admin's answer to a join request: approving adds the user as a direct join does; the request goes either way. */
    suspend fun answerGroupJoinRequest(group: Chat, userId: String, approve: Boolean) {
        // Groups whose id field is empty use chatId.
        val groupId = group.id.ifEmpty { group.chatId }
        if (currentUserId.isBlank() || !isValidFirestoreDocId(groupId)) return
        // Approving reads the user's profile for photo and phone, and takes the name left with the
        // request.
        val join = if (approve) joinFields(userId, group.pendingJoinRequestNames[userId].orEmpty(), getUserProfile(userId)) else emptyMap()
        // Clearing the request and adding the member are one update.
        firestore.collection("chats").document(groupId)
            .update(mapOf("pendingJoinRequests" to FieldValue.arrayRemove(userId), "pendingJoinRequestNames.$userId" to FieldValue.delete()) + join).await()
    }

    /** The fields that make [uid] a participant of a group, as a join writes them. */
    private fun joinFields(uid: String, name: String, profile: UserProfile?): Map<String, Any> = mapOf("participantIds" to FieldValue.arrayUnion(uid),
        "participantNames.$uid" to name, "participantPhotos.$uid" to (profile?.photoUrl ?: ""), "participantPhones.$uid" to (profile?.phoneNumber ?: ""))

    /** Takes [uid] out of the group (and its admins); when it is me, the chat leaves my list. */
    suspend fun removeGroupMember(chatId: String, uid: String) {
        // The member also loses any admin role.
        updateChatFields(chatId, mapOf("participantIds" to FieldValue.arrayRemove(uid), "groupAdminIds" to FieldValue.arrayRemove(uid))) {
            it.copy(participantIds = it.participantIds - uid, groupAdminIds = it.groupAdminIds - uid)
        }
        if (uid == currentUserId) localStore.deleteChat(chatId)
    }

    suspend fun setGroupMemberAdmin(chatId: String, uid: String, makeAdmin: Boolean) =
        updateChatFields(chatId, mapOf("groupAdminIds" to if (makeAdmin) FieldValue.arrayUnion(uid) else FieldValue.arrayRemove(uid))) {
            // Removing then adding keeps the uid in the list at most once.
            it.copy(groupAdminIds = it.groupAdminIds - uid + listOfNotNull(uid.takeIf { makeAdmin }))
        }

    suspend fun toggleMuteGroupMember(chatId: String, uid: String, mute: Boolean) =
        updateChatFields(chatId, mapOf("mutedMemberIds" to if (mute) FieldValue.arrayUnion(uid) else FieldValue.arrayRemove(uid))) {
            // Same add-once rule for muted members.
            it.copy(mutedMemberIds = it.mutedMemberIds - uid + listOfNotNull(uid.takeIf { mute }))
        }

    /** A blank [tag] clears the member's tag. */
    suspend fun setGroupMemberTag(groupId: String, uid: String, tag: String) =
        updateChatFields(groupId, mapOf("memberTags" to mapOf(uid to if (tag.isBlank()) FieldValue.delete() else tag))) {
            // A blank tag removes the entry on both sides.
            it.copy(memberTags = if (tag.isBlank()) it.memberTags - uid else it.memberTags + (uid to tag))
        }

    suspend fun updateGroupDetails(chatId: String, name: String, photoUrl: String, description: String) =
        updateChatFields(chatId, mapOf("groupName" to name, "groupPhotoUrl" to photoUrl, "groupDescription" to description)) {
            // All three fields are replaced together.
            it.copy(groupName = name, groupPhotoUrl = photoUrl, groupDescription = description)
        }

    /** Deletes the chat and its messages for everyone, on the server and here. */
    suspend fun deleteChatPermanently(chatId: String) {
        // Signed out or an unusable id does nothing.
        if (currentUserId.isBlank() || !isValidFirestoreDocId(chatId)) return
        val chatRef = firestore.collection("chats").document(chatId)
        // Messages are deleted in batches of 400 before the chat document. A failure partway
        // leaves the rest and the chat in place.
        chatRef.collection("messages").get().await().documents.chunked(400).forEach { part ->
            firestore.batch().apply { part.forEach { delete(it.reference) } }.commitAndAwait()
        }
        // The chat document goes last, then the local copies.
        chatRef.delete().await()
        localStore.deleteChat(chatId)
        core.inMemoryMessagesByChat.remove(chatId)
        localUpdateBus.tryEmit("chats")
    }

    /**
     * Saves the given profile fields of [uid] (me, or a contact as I name them); a new name or phone
     * also goes into the chats I share with them.
     */
    suspend fun updateUserProfileDetails(
        uid: String,
        displayName: String,
        about: String? = null,
        phoneNumber: String? = null,
        username: String? = null,
        dob: String? = null,
        bio: String? = null,
        photoBase64: String? = null
    ) {
        if (!isValidFirestoreDocId(uid)) return
        // Only non-null arguments are written. A blank username counts as not given. Example:
        // about null leaves the stored about untouched.
        val fields = listOf("displayName" to displayName, "about" to about, "phoneNumber" to phoneNumber, "username" to username?.takeIf { it.isNotBlank() },
            "dob" to dob, "feedBio" to bio, "photoUrl" to photoBase64).mapNotNull { (k, v) -> v?.let { k to it } }.toMap()
        // Merged, so fields not named here stay.
        firestore.collection("users").document(uid).set(fields, SetOptions.merge()).await()
        // Only my own change updates the auth display name.
        if (uid == currentUserId) setAccountDisplayName(displayName)
        profileCache.remove(uid)
        // The cache entry is dropped and the profile re-read from the server.
        getUserProfile(uid)
        localStore.getAllChats(currentUserId).filter { uid in it.participantIds }.forEach { c ->
            val phone = phoneNumber ?: c.participantPhones[uid].orEmpty()
            localStore.upsertChat(c.copy(participantNames = c.participantNames + (uid to displayName), participantPhones = c.participantPhones + (uid to phone)))
            try {
                // Errors are logged per chat, and the loop goes on.
                firestore.collection("chats").document(c.id).update(mapOf("participantNames.$uid" to displayName, "participantPhones.$uid" to phone)).await()
            } catch (e: Exception) {
                Log.w(TAG, "Names of ${c.id} not saved: ${e.message}")
            }
        }
        localUpdateBus.tryEmit("chats")
        localUpdateBus.tryEmit("user_$uid")
    }


    // ── Statuses and channels ─────────────────────────────────────────
    /** Statuses of the last 24 h, newest first: the local ones at once, then as Firestore and the bus report them. */
    val statusesFlow: Flow<List<com.dorvefen.app.model.StatusStory>> get() = callbackFlow {
        val hasEmitted = Ref.BooleanRef()
        // The stored statuses are sent at once.
        trySend(filterLocalStatuses(localStore.getRecentStatuses()))
        val busJob = launch { collectStatusUpdates(hasEmitted, this@DorvefenRepository) }
        // Not critical, unlike the chats listener.
        val listenerJob = attachRecoverableListener(this, "Statuses", false) { onHealthy, onFatalError ->
            firestore.collection("statuses").orderBy("timestamp", Query.Direction.DESCENDING).limit(100)
                .addSnapshotListener { snap, err ->
                    if (err != null) {
                        // An error emits nothing and goes to the recovery helper.
                        onFatalError(err)
                        return@addSnapshotListener
                    }
                    onHealthy()
                    // The newest 100 statuses by timestamp.
                    val remote = snap?.documents?.mapNotNull { it.toStatusStoryCompat() } ?: emptyList()
                    if (snap != null && !snap.metadata.isFromCache) {
                        // Statuses deleted by their authors go from the local store too.
                        val remoteIds = remote.map { it.id }.toSet()
                        // On a server snapshot, every stored status missing from it is deleted,
                        // including any older than the newest 100.
                        localStore.getRecentStatuses().filter { it.id !in remoteIds }.forEach { localStore.deleteStatus(it.id) }
                    }
                    localStore.upsertStatuses(remote)
                    // Set after the first listener result. The bus collector gets the same flag.
                    hasEmitted.element = true
                    // Re-read from the store and filtered before sending.
                    trySend(filterLocalStatuses(localStore.getRecentStatuses()))
                }
        }
        awaitClose {
            busJob.cancel()
            listenerJob.cancel()
        }
    }

    /** Newest first, without those of blocked users. */
    fun filterLocalStatuses(stories: List<com.dorvefen.app.model.StatusStory>): List<com.dorvefen.app.model.StatusStory> {
        val blocked = blockedUsersState.value
        // The blocked list is read live at each call. A status with a blank id is dropped.
        return stories.filter { it.id.isNotBlank() && it.userId !in blocked }.sortedWith(StatusStoryTimestampDescending())
    }

    private suspend fun myStatusProfile(): UserProfile {
        val myUid = currentUserId
        if (myUid.isBlank()) throw IllegalStateException("Please sign in first.")
        // Signed out throws. Otherwise a profile always comes back, at worst one with only my id.
        return cachedMyProfile ?: getFastCachedProfile(myUid) ?: getUserProfile(myUid) ?: UserProfile(id = myUid)
    }

    /** Posts a 24 h status as the signed-in user and notifies the users it mentions. */
    suspend fun postStatus(
        text: String,
        caption: String = "",
        bgColor: String = "#075E54",
        mediaUrl: String = "",
        mediaType: String = "text",
        videoUri: String = "",
        mentionedUserIds: List<String> = emptyList()
    ) {
        // Signed out throws before anything is stored.
        val me = myStatusProfile()
        val ref = firestore.collection("statuses").document()
        // Mentions keep display names where cached, else the raw uid.
        val story = com.dorvefen.app.model.StatusStory(
            id = ref.id, userId = me.id, userName = me.displayName, userPhone = me.phoneNumber, userPhotoUrl = me.photoUrl,
            text = text, imageUrl = mediaUrl, mediaType = mediaType, videoUri = videoUri, caption = caption, backgroundColor = bgColor,
            mentions = mentionedUserIds.map { getFastCachedProfile(it)?.displayName ?: it }, mentionedUserIds = mentionedUserIds,
            timestamp = Timestamp.now()
        )
        // Saved and shown before the server write.
        localStore.upsertStatus(story)
        localUpdateBus.tryEmit("statuses")
        // If this write throws, no mention notifications are sent.
        ref.set(story).await()
        PostStatusMentionNotifications(mentionedUserIds, this, me.id, me.displayName, me.photoUrl)()
    }

    suspend fun deleteStatus(statusId: String) {
        // Unusable ids do nothing.
        if (!isValidFirestoreDocId(statusId)) return
        // Removed locally and announced before the server delete.
        localStore.deleteStatus(statusId)
        localUpdateBus.tryEmit("statuses")
        firestore.collection("statuses").document(statusId).delete().await()
    }

    suspend fun deleteStatusStory(story: com.dorvefen.app.model.StatusStory) = deleteStatus(story.id)

    /** One like per user: the count and the liker's name go on the status, for its author to see. */
    suspend fun likeStatus(statusId: String) {
        if (!isValidFirestoreDocId(statusId)) return
        val me = myStatusProfile()
        val ref = firestore.collection("statuses").document(statusId)
        // A missing status ends here.
        val snap = getLikeStatusDocument(ref)
        // A like is refused when likerNames already holds my id.
        if (!snap.exists() || (snap.get("likerNames") as? Map<*, *>)?.containsKey(me.id) == true) return
        // The count and my name are written in one update.
        ref.update(mapOf("likesCount" to FieldValue.increment(1L), "likerNames.${me.id}" to me.displayName)).await()
    }

    suspend fun reactToStatus(statusId: String, emoji: String) {
        if (!isValidFirestoreDocId(statusId)) return
        val me = myStatusProfile()
        // One reaction per user under "reactions.<myId>". A new emoji replaces the old.
        firestore.collection("statuses").document(statusId)
            .update("reactions.${me.id}", emoji).await()
    }

    /** Adds the signed-in user to the status's viewers, once. */
    suspend fun markStatusViewed(story: com.dorvefen.app.model.StatusStory) {
        val me = myStatusProfile()
        // The author's own views are not counted. "Once" is judged from the viewers list of the
        // story passed in.
        if (me.id == story.userId || me.id in story.viewers || !isValidFirestoreDocId(story.id)) return
        firestore.collection("statuses").document(story.id)
            .update(mapOf("viewers" to FieldValue.arrayUnion(me.id), "viewerNames.${me.id}" to me.displayName)).await()
    }

    /** The channels, most followed first: the local ones at once, then as Firestore and the bus report them. */
    val channelsFlow: Flow<List<com.dorvefen.app.model.Channel>> get() = callbackFlow {
        val hasEmitted = Ref.BooleanRef()
        val local = getLocalChannels()
        // Nothing is sent while the store is empty, so the first list may come from the listener.
        if (local.isNotEmpty()) trySend(local)
        val busJob = launch { localUpdateBus.collect(ChannelsUpdateCollector(hasEmitted, this@callbackFlow, this@DorvefenRepository)) }
        val listenerJob = attachRecoverableListener(this, "Channels", false) { onHealthy, onFatalError ->
            firestore.collection("channels").addSnapshotListener { snap, err ->
                if (err != null) {
                    // On an error, if nothing has been sent yet, the stored list is sent so the
                    // collector gets at least one list.
                    if (!hasEmitted.element) trySend(getLocalChannels())
                    onFatalError(err)
                    return@addSnapshotListener
                }
                onHealthy()
                // Channels are only upserted, never deleted here. The list sent is always re-read
                // from the store.
                localStore.upsertChannels(snap?.documents?.mapNotNull { it.toChannelCompat() } ?: emptyList())
                // Set after the first listener result. ChannelsUpdateCollector gets the same flag.
                hasEmitted.element = true
                trySend(getLocalChannels())
            }
        }
        awaitClose {
            busJob.cancel()
            listenerJob.cancel()
        }
    }

    fun channelPostsFlow(channelId: String): Flow<List<com.dorvefen.app.model.ChannelPost>> = callbackFlow {
        // A blank id never reaches the posts listener.
        if (channelId.isBlank()) emitEmptyAndAwaitClose() else produceChannelPosts(this@DorvefenRepository, channelId)
    }

    suspend fun createChannel(name: String, description: String): com.dorvefen.app.model.Channel {
        // Signed out throws before the name check.
        val me = myStatusProfile()
        if (name.isBlank()) throw IllegalArgumentException("Please enter a channel name.")
        val ref = firestore.collection("channels").document()
        val channel = com.dorvefen.app.model.Channel(id = ref.id, name = name.trim(), description = description.trim(),
            ownerId = me.id, ownerName = me.displayName, isVerified = false, createdAt = Timestamp.now())
        // Saved and shown before the server write.
        localStore.upsertChannel(channel)
        localUpdateBus.tryEmit("channels")
        ref.set(channel).await()
        return channel
    }

    suspend fun followChannel(channelId: String, follow: Boolean) {
        // Unusable ids do nothing.
        if (!isValidFirestoreDocId(channelId)) return
        val myUid = myStatusProfile().id
        // The id list and the count change in one server update.
        firestore.collection("channels").document(channelId).update(mapOf(
            "followerIds" to if (follow) FieldValue.arrayUnion(myUid) else FieldValue.arrayRemove(myUid),
            "followersCount" to FieldValue.increment(if (follow) 1L else -1L)
        )).await()
        // The stored copy changes only after the server write succeeds.
        localStore.getChannel(channelId)?.let { ch ->
            localStore.upsertChannel(ch.copy(
                followerIds = if (follow) (ch.followerIds + myUid).distinct() else ch.followerIds - myUid,
                followersCount = ch.followersCount + if (follow) 1L else -1L
            ))
        }
        localUpdateBus.tryEmit("channels")
    }

    suspend fun postToChannel(channelId: String, text: String) {
        // Unusable ids and blank text do nothing.
        if (!isValidFirestoreDocId(channelId) || text.isBlank()) return
        val me = myStatusProfile()
        val ref = firestore.collection("channels").document(channelId).collection("posts").document()
        val post = com.dorvefen.app.model.ChannelPost(id = ref.id, channelId = channelId, senderId = me.id, senderName = me.displayName,
            text = text, timestamp = Timestamp.now())
        // Saved and announced before the server write.
        localStore.upsertChannelPost(post)
        localUpdateBus.tryEmit("ch_posts_$channelId")
        ref.set(post).await()
    }


    // ── Calls and the call log ────────────────────────────────────────

    /** Writes a new call's document and log entry and rings [ringIds] (a group call's members); returns the call id. */
    suspend fun startCall(chatId: String, target: UserProfile, callType: String, ringIds: List<String> = listOf(target.id)): String {
        val myUid = currentUserId
        // A full server read for my name and photo. Null leaves them blank.
        val me = getUserProfile(myUid)
        // The call id is a new call_history document id, and the same id names the live call
        // document under the chat.
        val callRef = callDocRef(chatId, firestore.collection("call_history").document().id)
        // participantIds is me first, then everyone rung. The receiver fields name only target.
        val call = com.dorvefen.app.model.CallSession(callId = callRef.id, chatId = chatId, callerId = myUid,
            callerName = me?.displayName.orEmpty(), callerPhoto = me?.photoUrl.orEmpty(), receiverId = target.id,
            receiverName = target.displayName, receiverPhoto = target.photoUrl, participantIds = listOf(myUid) + ringIds, callType = callType)
        // Stored and announced before any server write.
        localStore.upsertCall(call)
        localUpdateBus.tryEmit("calls")
        // The live call document starts as "calling".
        writeCallMeta(callRef, mapOf("callerId" to myUid, "receiverId" to target.id, "callType" to callType, "status" to "calling",
            "participantIds" to call.participantIds, "createdAtMs" to call.createdAtMs, "updatedAt" to Timestamp.now()))
        // The log entry is written under the same call id.
        firestore.collection("call_history").document(call.callId).set(call).await()
        val notifRef = firestore.collection("notifications").document()
        val notif = NotificationItem(id = notifRef.id, recipientUid = target.id, senderId = myUid, senderName = call.callerName,
            senderPhoto = call.callerPhoto, chatId = chatId, callId = call.callId, title = call.callerName,
            body = "Incoming $callType call", type = "call", callType = callType)
        // This write is not awaited.
        notifRef.set(notif)
        // Each rung user gets a copy through writeCallNotification, with their uid as recipient.
        ringIds.forEach { writeCallNotification(this, it, notifRef, notif.copy(recipientUid = it)) }
        return call.callId
    }

    suspend fun markCallJoined(chatId: String, callId: String) {
        val myUid = currentUserId
        // Signed out or a blank call id does nothing.
        if (myUid.isBlank() || callId.isBlank()) return
        // A blank chat id becomes "direct_calls", as in callDocRef.
        markCallJoinedSet(chatId.ifBlank { "direct_calls" }, callId, myUid)
    }

    /** This user's newest 50 calls: the shared call_history entries that name them and they did not delete. */
    val callHistoryFlow: Flow<List<com.dorvefen.app.model.CallSession>> get() = callbackFlow {
        val myUid = currentUserId
        // Signed out: the empty-snapshot helper handles the flow and no listener is attached.
        if (myUid.isBlank()) return@callbackFlow with(CallHistoryEmptySnapshot()) { open() }
        val hasEmitted = Ref.BooleanRef()
        // Shared by the snapshot callback and the initial emit below.
        val collector = CallHistoryBusCollector(this@DorvefenRepository, myUid, hasEmitted, this)
        val busJob = launch { CallHistoryBusJob(this@DorvefenRepository, myUid, hasEmitted, this@callbackFlow).run() }
        // Listener errors are ignored, and a null snapshot emits nothing.
        val reg = firestore.collection("call_history").whereArrayContains("participantIds", myUid).addSnapshotListener { snap, _ ->
            val calls = snap?.documents?.mapNotNull { it.toObject(com.dorvefen.app.model.CallSession::class.java) } ?: return@addSnapshotListener
            localStore.upsertCalls(calls.filter { myUid !in it.excludedIds })
            // emit suspends, so it is launched in the flow's scope from the callback.
            launch { collector.emit("calls") }
        }
        // A first list from the store, before any snapshot.
        collector.emit("calls")
        awaitClose { reg.remove(); busJob.cancel() }
    }

    /** Drops a call from this user's log only; the other side keeps it. */
    suspend fun deleteCallLog(callId: String) {
        // Removed here at once. On the server my uid joins excludedIds, which the history listener
        // filters out.
        localStore.deleteCall(callId)
        localUpdateBus.tryEmit("calls")
        firestore.collection("call_history").document(callId)
            .set(mapOf("excludedIds" to FieldValue.arrayUnion(currentUserId)), SetOptions.merge()).await()
    }

    suspend fun clearCallHistory() {
        // One server write per call, one after another.
        localStore.getAllCalls(currentUserId).forEach { deleteCallLog(it.callId) }
    }

    /**
     * A blank chat id becomes "direct_calls". The document is chats/<chat>/calls/<callId>.
     */
    fun callDocRef(chatId: String, callId: String) =
        firestore.collection("chats").document(chatId.ifBlank { "direct_calls" }).collection("calls").document(callId)

    /** A line of the call's live chat ("liveChat") or a floating emoji ("reactions"), under the call document. */
    suspend fun sendCallExtra(chatId: String, callId: String, kind: String, text: String) {
        // My cached profile name, else the auth name, else "".
        val myName = cachedMyProfile?.displayName ?: currentUser?.displayName.orEmpty()
        // add() gives each line its own random id.
        callDocRef(chatId, callId).collection(kind).add(mapOf("senderId" to currentUserId, "senderName" to myName,
            "text" to text, "createdAtMs" to System.currentTimeMillis())).await()
    }

    suspend fun recordCallDuration(callId: String, seconds: Int) {
        // Merged, so the rest of the log entry stays.
        firestore.collection("call_history").document(callId).set(mapOf("durationSeconds" to seconds), SetOptions.merge()).await()
    }

    /** One call's log entry as it changes locally. */
    fun callSessionFlow(callId: String): Flow<com.dorvefen.app.model.CallSession?> = callbackFlow {
        // null when the call is not stored.
        trySend(localStore.getAllCalls().firstOrNull { it.callId == callId })
        collectCallSessionUpdates(this@DorvefenRepository, callId)
    }


    // ── Push messages and tokens ──────────────────────────────────────


    // ── Insta feed, reels, stories and comments ───────────────────────

    /** The feed: featured posts first, then newest; the local copies until the listener answers. */
    val instaPostsFlow: Flow<List<InstaPost>> get() = callbackFlow {
        val hasEmitted = Ref.BooleanRef()
        // The stored posts are sent at once, with no server list to merge yet.
        trySend(mergeInstaPostsWithLocalPending(emptyList(), localStore.getAllInstaPosts()))
        val busJob = launch { InstaPostsBusJobBlock(hasEmitted, this@callbackFlow, this@DorvefenRepository).run() }
        // The newest 40 posts.
        val listenerJob = attachRecoverableListener(this, "InstaPosts", false) { onHealthy, onFatalError ->
            firestore.collection("insta_posts").orderBy("timestamp", Query.Direction.DESCENDING).limit(40)
                .addSnapshotListener { snap, err ->
                    if (err != null) {
                        onFatalError(err)
                        return@addSnapshotListener
                    }
                    onHealthy()
                    // A REMOVED change also arrives when a post drops out of the newest 40, so
                    // such posts are deleted from the store as well.
                    snap?.documentChanges?.filter { it.type == DocumentChange.Type.REMOVED }?.forEach { localStore.deleteInstaPost(it.document.id) }
                    val remote = snap?.documents?.mapNotNull { it.toInstaPostCompat() } ?: emptyList()
                    localStore.upsertInstaPosts(remote)
                    hasEmitted.element = true
                    // Merged with stored posts the server list lacks.
                    trySend(mergeInstaPostsWithLocalPending(remote, localStore.getAllInstaPosts()))
                }
        }
        awaitClose {
            busJob.cancel()
            listenerJob.cancel()
        }
    }

    /** The server's posts, and the local ones it does not hold yet, in feed order. */
    fun mergeInstaPostsWithLocalPending(remote: List<InstaPost>, localPending: List<InstaPost>): List<InstaPost> {
        // Stored posts whose ids the server holds give way to the server copy.
        val remoteIds = remote.map { it.id }.toSet()
        return (remote + localPending.filter { it.id !in remoteIds })
            .sortedWith(ThenByTimestampDescendingComparator(FeaturedDescendingComparator()))
    }

    suspend fun createInstaPost(
        title: String, caption: String, imageUrl: String, videoUrl: String, location: String,
        tags: List<String>, postType: String, audioName: String, aspectRatio: Float
    ) {
        val myUid = currentUserId
        // Signed out throws.
        if (myUid.isBlank()) throw IllegalStateException("Please sign in first.")
        // A full server read, so a feed ban set moments ago applies.
        val me = getUserProfile(myUid) ?: UserProfile(id = myUid)
        if (me.isFeedBlocked) throw IllegalStateException("You are blocked from posting to the feed.")
        val ref = firestore.collection("insta_posts").document()
        val post = InstaPost(
            id = ref.id, userId = myUid, userName = me.displayName, userUsername = me.username, userPhotoUrl = me.photoUrl,
            isVerified = me.isVerified, postType = postType, aspectRatio = aspectRatio, audioName = audioName, title = title,
            caption = caption, imageUrl = imageUrl, videoUrl = videoUrl, location = location, tags = tags
        )
        // Written to the server first, then stored and announced.
        ref.set(post).await()
        localStore.upsertInstaPost(post)
        localUpdateBus.tryEmit("insta")
    }

    suspend fun deleteFeedPost(postId: String) {
        // Unusable ids do nothing.
        if (!isValidFirestoreDocId(postId)) return
        // Deleted on the server first; a failure leaves the stored copy.
        firestore.collection("insta_posts").document(postId).delete().await()
        localStore.deleteInstaPost(postId)
        localUpdateBus.tryEmit("insta")
    }

    /** Adds me to or takes me out of [likes] on the server, as the list the caller holds says. */
    suspend fun toggleLikeInstaPost(postId: String, likes: List<String>) = toggleMyFeedEntry(postId, "likes", currentUserId !in likes)

    suspend fun toggleSaveFeedPost(postId: String, savedBy: List<String>) = toggleMyFeedEntry(postId, "savedBy", currentUserId !in savedBy)

    private suspend fun toggleMyFeedEntry(postId: String, field: String, add: Boolean) {
        val myUid = currentUserId
        // Signed out or an unusable id does nothing.
        if (myUid.isBlank() || !isValidFirestoreDocId(postId)) return
        // The caller's list decides add or remove. A stale list can repeat an action, which
        // arrayUnion and arrayRemove turn into no change.
        firestore.collection("insta_posts").document(postId)
            .update(field, if (add) FieldValue.arrayUnion(myUid) else FieldValue.arrayRemove(myUid)).await()
    }

    /** Counts my first view of the post. */
    suspend fun recordFeedView(postId: String) {
        val myUid = currentUserId
        if (myUid.isBlank() || !isValidFirestoreDocId(postId)) return
        val ref = firestore.collection("insta_posts").document(postId)
        // A full read of the post decides whether this is the first view. A missing post ends
        // here.
        val post = ref.get().await().toInstaPostCompat() ?: return
        if (myUid in post.viewedBy) return
        // My uid and the count change in one update.
        ref.update(mapOf("viewedBy" to FieldValue.arrayUnion(myUid), "viewsCount" to FieldValue.increment(1))).await()
    }

    suspend fun incrementFeedShare(postId: String) {
        if (!isValidFirestoreDocId(postId)) return
        // Unusable ids do nothing.
        firestore.collection("insta_posts").document(postId).update("sharesCount", FieldValue.increment(1)).await()
    }

    /** Follows or unfollows [userId]: my following and their followers, in one batch. */
    suspend fun toggleFollowUser(userId: String) {
        val myUid = currentUserId
        // Signed out, my own id or an unusable id does nothing.
        if (myUid.isBlank() || userId == myUid || !isValidFirestoreDocId(userId)) return
        // My profile, re-read from the server, decides: already following means unfollow.
        val follows = getUserProfile(myUid)?.following?.contains(userId) == true
        // Both documents change in one batch.
        firestore.batch().apply {
            update(firestore.collection("users").document(myUid), mapOf("following" to if (follows) FieldValue.arrayRemove(userId) else FieldValue.arrayUnion(userId)))
            update(firestore.collection("users").document(userId), mapOf("followers" to if (follows) FieldValue.arrayRemove(myUid) else FieldValue.arrayUnion(myUid)))
        }.commitAndAwait()
    }

    /** A post's comments, oldest first; a blank id gives one empty list. */
    fun instaCommentsFlow(postId: String): Flow<List<InstaComment>> = callbackFlow {
        // A blank id gives one empty list and attaches no listener.
        if (postId.isBlank()) InstaCommentsEmptyFlowBlock(this).run() else InstaCommentsListenerFlowBlock(this@DorvefenRepository, postId, this).run()
    }

    suspend fun addInstaComment(postId: String, text: String) {
        val myUid = currentUserId
        // Signed out, an unusable id or blank text does nothing.
        if (myUid.isBlank() || !isValidFirestoreDocId(postId) || text.isBlank()) return
        val me = getUserProfile(myUid) ?: UserProfile(id = myUid)
        val postRef = firestore.collection("insta_posts").document(postId)
        val ref = postRef.collection("comments").document()
        ref.set(InstaComment(id = ref.id, postId = postId, userId = myUid, userName = me.displayName,
            userUsername = me.username, userPhotoUrl = me.photoUrl, text = text.trim())).await()
        // The count goes up in a second write, after the comment is saved.
        postRef.update("commentsCount", FieldValue.increment(1)).await()
    }


    // ── Settings, privacy, backup, Pookie card, QR and desktop linking ───

    private suspend fun saveMyProfileFields(uid: String, fields: Map<String, Any>) {
        // Merged, then re-read and announced.
        firestore.collection("users").document(uid).set(fields, SetOptions.merge()).await()
        getUserProfile(uid)
        localUpdateBus.tryEmit("user_$uid")
    }

    suspend fun updateProfilePhoto(photoUrl: String) = saveMyProfileFields(currentUserId, mapOf("photoUrl" to photoUrl))

    /** My place on the friends map. */
    suspend fun updateMyMapLocation(latitude: Double, longitude: Double, address: String) = saveMyProfileFields(currentUserId,
        mapOf("latitude" to latitude, "longitude" to longitude, "locationAddress" to address, "locationUpdatedAtMs" to System.currentTimeMillis()))

    /** Each named setting given is saved; the *Privacy and *Visibility names of one setting are the same field. */
    suspend fun updatePrivacySettings(
        lastSeenVisibility: String? = null,
        lastSeenExcept: List<String>? = null,
        profilePhotoVisibility: String? = null,
        profilePhotoExcept: List<String>? = null,
        aboutVisibility: String? = null,
        aboutExcept: List<String>? = null,
        statusVisibility: String? = null,
        readReceiptsVisibility: String? = null,
        showFriendsPrivacy: String? = null,
        lastSeenPrivacy: String? = null,
        readReceiptsPrivacy: String? = null,
        enabled: Boolean? = null
    ) {
        // Only non-null settings are written. With none given, an empty merge is written.
        val fields = mutableMapOf<String, Any>()
        (lastSeenPrivacy ?: lastSeenVisibility)?.let { fields["privacyLastSeen"] = it }
        lastSeenExcept?.let { fields["privacyLastSeenExcept"] = it }
        profilePhotoVisibility?.let { fields["privacyProfilePhoto"] = it }
        profilePhotoExcept?.let { fields["privacyProfilePhotoExcept"] = it }
        aboutVisibility?.let { fields["privacyAbout"] = it }
        aboutExcept?.let { fields["privacyAboutExcept"] = it }
        statusVisibility?.let { fields["privacyStatus"] = it }
        showFriendsPrivacy?.let { fields["privacyShowFriends"] = it }
        (readReceiptsPrivacy ?: readReceiptsVisibility)?.let { fields["readReceiptsEnabled"] = it != "Nobody" }
        // enabled, when given, overrides the string setting. Example: readReceiptsPrivacy "Nobody"
        // with enabled true stores true.
        enabled?.let { fields["readReceiptsEnabled"] = it }
        // Saved for the signed-in user.
        saveMyProfileFields(currentUserId, fields)
    }

    suspend fun setGlobalChatWallpaperImage(base64: String) = saveMyProfileFields(currentUserId, mapOf("chatWallpaper" to base64))

    suspend fun setAppLockEnabled(enabled: Boolean) = saveMyProfileFields(currentUserId, mapOf("appLockEnabled" to enabled))

    suspend fun updatePookieCardSettings(uid: String, cardType: String, dob: String) =
        saveMyProfileFields(uid, mapOf("pookieCardType" to cardType, "dob" to dob))

    /** Counts the account's chats and messages on the server into chat_backups/{uid}; the restore offer at sign-in reads lastBackupTime. */
    suspend fun performChatBackup(): com.dorvefen.app.model.CloudBackupInfo {
        val uid = currentUserId
        // Signed out throws.
        check(uid.isNotBlank()) { "Please sign in first." }
        var messages = 0
        var bytes = 0L
        // Every message of every chat is read to count it.
        val chats = SyncChatsSnapshotFetch(this, uid)().documents
        chats.forEach { c ->
            c.reference.collection("messages").get().await().documents.forEach { messages++; bytes += it.data.toString().length }
        }
        // The size is the length of each document's data printed as text, summed.
        val info = com.dorvefen.app.model.CloudBackupInfo(userId = uid, totalChats = chats.size, totalMessages = messages, backupSizeBytes = bytes)
        // The backup summary is written without merge.
        firestore.collection("chat_backups").document(uid).set(info).await()
        // lastBackupTime on my profile takes the summary's timestamp.
        saveMyProfileFields(uid, mapOf("lastBackupTime" to info.timestamp))
        return info
    }

    fun isDesktopPreviewEnabled(): Boolean = SavedAccountStore(context).isDesktopPreviewEnabled()

    fun setDesktopPreviewEnabled(enabled: Boolean) {
        SavedAccountStore(context).setDesktopPreviewEnabled(enabled)
        // Announced so desktop-mode screens re-read.
        localUpdateBus.tryEmit("desktop_mode")
    }

    /** Approves a desktop's pending login: the session gets my account, my profile names the desktop. */
    suspend fun approveDesktopLinkSession(sessionId: String, desktopName: String = ""): Result<com.dorvefen.app.model.DesktopLinkSession> = runCatching {
        // runCatching turns every failure, including the checks, into a failed Result instead of a
        // throw.
        val myUid = currentUserId
        val cleanId = sessionId.trim()
        // Signed out or an unusable id fails with this message.
        check(myUid.isNotBlank() && isValidFirestoreDocId(cleanId)) { "Invalid desktop QR code" }
        val sessRef = firestore.collection("desktop_link_sessions").document(cleanId)
        val session = approveDesktopLinkSessionSnapshot(sessRef).toDesktopLinkSessionCompat()
            ?: throw IllegalStateException("Desktop session expired. Refresh the QR on your computer.")
        val me = getUserProfile(myUid) ?: UserProfile(id = myUid)
        val nowMs = System.currentTimeMillis()
        // A blank desktopName keeps the session's own name.
        val name = desktopName.trim().ifEmpty { session.desktopName }
        val updated = session.copy(sessionId = cleanId, status = "approved", userId = myUid, userName = me.displayName,
            userUsername = me.username, userEmail = me.email, userPhotoUrl = me.photoUrl, desktopName = name, linkedAtMs = nowMs, lastActiveMs = nowMs)
        approveDesktopLinkSessionWrite(sessRef, updated, myUid, cleanId, name, nowMs)
        // Re-read after the write so my cached profile picks up what it changed.
        getUserProfile(myUid)
        localUpdateBus.tryEmit("user_$myUid")
        updated
    }

    /**
     * Any failure, including the profile refresh, returns false.
     */
    suspend fun unlinkDesktopSession(sessionId: String): Boolean = try {
        val myUid = currentUserId
        firestore.collection("desktop_link_sessions").document(sessionId)
            .set(mapOf("status" to "unlinked", "lastActiveMs" to System.currentTimeMillis()), SetOptions.merge()).await()
        // My profile's desktop fields are cleared.
        saveMyProfileFields(myUid, mapOf("activeDesktopSessionId" to "", "activeDesktopName" to "", "activeDesktopUpdatedAtMs" to 0L))
        true
    } catch (_: Exception) {
        false
    }


    // ── Admin ─────────────────────────────────────────────────────────

    /** Every user for the admin panel: admins first, then by creation time; kept fresh from the directory. */
    val adminAllUsersFlow: Flow<List<UserProfile>> get() = callbackFlow {
        // The stored users are sent at once, sorted.
        trySend(AdminAllUsersFlow.buildSorted(this@DorvefenRepository, localStore.getAllUsers()))
        val busJob = launch { collectAdminUserBus(this@DorvefenRepository) }
        val syncJob = launch { syncAdminUsersDirectory() }
        // Both jobs stop with the collector.
        awaitClose {
            busJob.cancel()
            syncJob.cancel()
        }
    }

    /** Every group chat: the server's list merged with the groups in the local store. */
    val allGroupsFlow: Flow<List<Chat>> get() = callbackFlow {
        // Shared with the bus job, so local changes re-merge with the latest server list.
        val lastServerGroups = Ref.ObjectRef<List<Chat>>().apply { element = emptyList() }
        AllGroupsFlow.emitMergedGroups(this@DorvefenRepository, lastServerGroups, this)
        val busJob = launch { GroupsBusJob(this@DorvefenRepository, lastServerGroups, this@callbackFlow).run() }
        // A null snapshot keeps the previous server list and sends nothing.
        val reg = firestore.collection("chats").whereEqualTo("isGroup", true).addSnapshotListener { snap, _ ->
            lastServerGroups.element = snap?.documents?.mapNotNull { it.toChatCompat() } ?: return@addSnapshotListener
            AllGroupsFlow.emitMergedGroups(this@DorvefenRepository, lastServerGroups, this)
        }
        awaitClose {
            busJob.cancel()
            reg.remove()
        }
    }

    /** The live documents of [collection] (unban requests, reports, tickets, communities, desktop sessions). */
    fun <T> adminCollectionFlow(collection: String, parse: (DocumentSnapshot) -> T?): Flow<List<T>> = callbackFlow {
        // Errors and null snapshots send nothing. Documents that fail to parse are skipped.
        val reg = firestore.collection(collection).addSnapshotListener { snap, _ ->
            if (snap != null) trySend(snap.documents.mapNotNull(parse))
        }
        // The listener is removed when the collector stops.
        awaitClose { reg.remove() }
    }

    /** Merges [fields] into users/{uid} and refreshes the cached profile. */
    private suspend fun adminSetUserFields(uid: String, fields: Map<String, Any>) {
        firestore.collection("users").document(uid).set(fields, SetOptions.merge()).await()
        // The cache entry is dropped, the profile re-read and announced.
        adminRefreshUser(uid)
    }

    private suspend fun adminRefreshUser(uid: String) {
        profileCache.remove(uid)
        getUserProfile(uid)
        localUpdateBus.tryEmit("user_$uid")
    }

    suspend fun setUserAdminStatus(uid: String, isAdmin: Boolean) = adminSetUserFields(uid, mapOf("isAdmin" to isAdmin))

    suspend fun adminSetUserFeedBlocked(uid: String, blocked: Boolean) = adminSetUserFields(uid, mapOf("isFeedBlocked" to blocked))

    /** Verifying also sends the gift, shown once on the user's next screen. */
    suspend fun setUserVerification(uid: String, verified: Boolean) = adminSetUserFields(uid,
        if (verified) mapOf("isVerified" to true, "verifiedGiftPending" to true, "verifiedGiftGrantedAtMs" to System.currentTimeMillis())
        else mapOf("isVerified" to false, "verifiedGiftPending" to false))

    /** A ban also unlinks the user's desktop session. */
    suspend fun setUserBanned(uid: String, banned: Boolean) {
        // The desktop session id is read before the ban is saved, so saveBanState can unlink it.
        val desk = (getFastCachedProfile(uid) ?: getUserProfile(uid))?.activeDesktopSessionId.orEmpty()
        // Passed the ban flag, that session id and the user's id.
        saveBanState(banned, desk, uid, mapOf("isBanned" to banned))
        adminRefreshUser(uid)
    }

    suspend fun acceptUnbanRequest(request: UnbanRequest, adminNote: String) {
        // The user is unbanned before the request is marked accepted.
        setUserBanned(request.userId, false)
        saveUnbanDecision(request, "accepted", adminNote)
    }

    suspend fun rejectUnbanRequest(request: UnbanRequest, adminNote: String) = saveUnbanDecision(request, "rejected", adminNote)

    private suspend fun saveUnbanDecision(request: UnbanRequest, status: String, adminNote: String) {
        // The request id, else the user id, which is what submitUnbanRequest uses.
        firestore.collection("unban_requests").document(request.id.ifBlank { request.userId }).set(
            mapOf("status" to status, "adminNote" to adminNote.trim(), "updatedAtMs" to System.currentTimeMillis()), SetOptions.merge()).await()
    }

    /**
     * The username is cleaned as a typed one is: trimmed, '@' removed, lower case.
     */
    suspend fun adminUpdateUserProfile(uid: String, name: String, username: String, about: String, phone: String, email: String) =
        adminSetUserFields(uid, mapOf("displayName" to name.trim(), "username" to username.trim().removePrefix("@").lowercase(Locale.ROOT),
            "about" to about, "phoneNumber" to phone.trim(), "email" to email.trim()))

    /** Leaves a tombstone (which signs the account out everywhere), then removes the profile and the user's posts. */
    suspend fun adminDeleteUser(uid: String) {
        // Read first, so the e-mail and username are known for the tombstone and the purge.
        val user = getFastCachedProfile(uid) ?: getUserProfile(uid)
        // The tombstone is written first, then statuses, posts and tickets one by one, then the
        // unban request and the profile, and this phone's caches last.
        firestore.collection("deleted_accounts").document(uid).set(mapOf("uid" to uid, "email" to user?.email.orEmpty(),
            "canonicalEmail" to canonicalEmailKey(user?.email.orEmpty()), "deletedAtMs" to System.currentTimeMillis())).await()
        for (col in listOf("statuses", "insta_posts", "support_tickets")) {
            // Each document is deleted in its own awaited call.
            adminCollectByUid(col, uid).documents.forEach { it.reference.delete().await() }
        }
        firestore.collection("unban_requests").document(uid).delete().await()
        firestore.collection("users").document(uid).delete().await()
        purgeUserFromLocalCaches(uid, user?.email.orEmpty(), canonicalEmailKey(user?.email.orEmpty()), user?.username.orEmpty())
    }

    suspend fun adminUpdateReportStatus(reportId: String, status: String) {
        // Merged, so only the status changes.
        firestore.collection("reports").document(reportId).set(mapOf("status" to status), SetOptions.merge()).await()
    }

    suspend fun adminUnlinkDesktopSessionDoc(sessionId: String, userId: String) {
        firestore.collection("desktop_link_sessions").document(sessionId)
            .set(mapOf("status" to "unlinked", "lastActiveMs" to System.currentTimeMillis()), SetOptions.merge()).await()
        // The user's desktop fields are cleared only when a user id is given.
        if (userId.isNotBlank()) adminSetUserFields(userId, mapOf("activeDesktopSessionId" to "", "activeDesktopName" to ""))
    }

    /** The reply goes on the ticket and, as a message, into the user's support chat. */
    suspend fun replyToSupportTicket(ticketId: String, reply: String, userId: String) {
        // The ticket is marked resolved with the reply.
        firestore.collection("support_tickets").document(ticketId)
            .set(mapOf("adminReply" to reply, "status" to "resolved"), SetOptions.merge()).await()
        // Then posted as a support message in the user's direct chat.
        postOfficialMessage(SUPPORT_UID, "Pookie Chat Support", userId, reply)
    }

    /** Posts [text] into every user's official updates chat. */
    suspend fun postOfficialBroadcast(text: String) {
        // A blank announcement throws.
        require(text.isNotBlank()) { "Announcement is empty" }
        // Every user document is read, and users are posted to one by one. A failure stops the
        // rest.
        firestore.collection("users").get().await().documents.forEach { postOfficialMessage("dorvefen_official_broadcast", "Pookie Chat", it.id, text.trim()) }
    }

    private suspend fun postOfficialMessage(fromUid: String, fromName: String, userId: String, text: String) {
        // The same direct-chat id rule as the users' own chats.
        val chatId = directChatIdFor(fromUid, userId)
        // The chat is created or merged first, with only the sender's name in participantNames.
        firestore.collection("chats").document(chatId).set(mapOf("id" to chatId, "chatId" to chatId, "participantIds" to listOf(fromUid, userId),
            "participantNames" to mapOf(fromUid to fromName), "isVerified" to true), SetOptions.merge()).await()
        val msgId = firestore.collection("chats").document(chatId).collection("messages").document().id
        // Goes through writeMessageRemote, so the user's unread count goes up. A false result,
        // shielded or failed, throws.
        if (!writeMessageRemote(Message(id = msgId, chatId = chatId, senderId = fromUid, senderName = fromName, text = text,
                mediaType = "text", timestamp = Timestamp.now(), status = "sent"), listOf(userId))) throw IllegalStateException("Message not sent")
    }

    suspend fun adminDeleteCommunity(communityId: String) {
        // Deleted on the server first, then locally.
        firestore.collection("communities").document(communityId).delete().await()
        localStore.deleteCommunity(communityId)
        localUpdateBus.tryEmit("communities")
    }

    /** Stores a generated username on every user that has none; returns how many were given one. */
    suspend fun autoGenerateMissingUsernames(): Int {
        var count = 0
        // Every user document is read. Each one with no username gets one written.
        firestore.collection("users").get().await().documents.forEach { doc ->
            if (doc.getString("username").isNullOrBlank()) {
                doc.reference.set(mapOf("username" to generateAutoUsername(doc.getString("displayName").orEmpty(), doc.id)), SetOptions.merge()).await()
                count++
            }
        }
        // The directory is refreshed only if something changed, with force to skip the minute
        // throttle.
        if (count > 0) refreshUsersDirectory(true)
        return count
    }

    /**
     * Both flags in one merged write.
     */
    suspend fun setGroupPermissions(chatId: String, onlyAdminsCanMessage: Boolean, onlyAdminsCanEditInfo: Boolean) =
        updateChatFields(chatId, mapOf("onlyAdminsCanMessage" to onlyAdminsCanMessage, "onlyAdminsCanEditInfo" to onlyAdminsCanEditInfo)) {
            it.copy(onlyAdminsCanMessage = onlyAdminsCanMessage, onlyAdminsCanEditInfo = onlyAdminsCanEditInfo)
        }

    /** The admin groups list's switch: the group's verified badge. */
    suspend fun toggleGroupFlag(groupId: String, verified: Boolean) =
        updateChatFields(groupId, mapOf("isVerified" to verified)) { it.copy(isVerified = verified) }

    suspend fun updateAppConfig(config: AppGlobalConfig) {
        // The whole config document is replaced, then stored and announced.
        firestore.collection("app_config").document("global_config").set(config).await()
        localStore.saveAppConfig(config)
        localUpdateBus.tryEmit("app_config")
    }

    /** Website visits and APK downloads, from the relay's metrics endpoint; null without a relay. */
    suspend fun fetchSiteMetrics(): com.dorvefen.app.model.SiteMetrics? {
        // The base URL is derived as in refreshAppConfig.
        val relayBase = localStore.getAppConfig()?.relayServerUrl.orEmpty().trimEnd('/').removeSuffix("/ws")
        if (relayBase.isBlank()) return null
        // The helper runs on IO. A null response returns null.
        val json = JSONObject(withContext(Dispatchers.IO) { RefreshSiteMetricsJsonText(relayBase)() } ?: return null)
        // Missing JSON fields read as 0.
        return com.dorvefen.app.model.SiteMetrics(json.optLong("websiteVisits"), json.optLong("apkDownloads"),
            json.optLong("lastVisitAtMs"), json.optLong("lastDownloadAtMs"))
    }


    // ── Communities, the friends map and shopping ─────────────────────
    /** The communities I belong to: the stored ones at once, then the server's and every "communities" change. */
    val communitiesFlow: Flow<List<Community>> get() = callbackFlow {
        val uid = currentUserId
        // The stored communities are sent even when signed out.
        trySend(localStore.getAllCommunities(uid))
        val busJob = launch { collectCommunitiesBus(this@DorvefenRepository, uid) }
        // Signed out attaches no listener.
        val reg = if (uid.isBlank()) null else firestore.collection("communities").whereArrayContains("memberIds", uid)
            .addSnapshotListener { snap, _ ->
                localStore.upsertCommunities(snap?.documents?.mapNotNull { it.toCommunityCompat() } ?: return@addSnapshotListener)
                trySend(localStore.getAllCommunities(uid))
            }
        awaitClose { busJob.cancel(); reg?.remove() }
    }

    /** The community's linked groups, as the server has them. */
    suspend fun getCommunityGroups(community: Community): List<Chat> =
        community.linkedGroupIds.filter { isValidFirestoreDocId(it) }
            .mapNotNull { firestore.collection("chats").document(it).get().await().toChatCompat() }

    /** Joins the community with this id or invite code; the text says how it went. */
    suspend fun joinCommunityByIdOrCode(idOrCode: String): Pair<Community?, String> {
        val uid = currentUserId
        val key = idOrCode.trim()
        // Signed out or a blank key returns null with this message.
        if (uid.isBlank() || key.isEmpty()) return null to "Enter a community ID or invite code"
        val col = firestore.collection("communities")
        // A key usable as a document id is tried as an id first, then as an invite code.
        val doc = (if (isValidFirestoreDocId(key)) col.document(key).get().await().takeIf { it.exists() } else null)
            ?: col.whereEqualTo("inviteCode", key).limit(1).get().await().documents.firstOrNull()
        val community = doc?.toCommunityCompat() ?: return null to "Community not found"
        // Already a member: nothing is written.
        if (uid in community.memberIds) return community to "You're already in ${community.name}"
        // Only memberIds changes on the server.
        doc.reference.update("memberIds", FieldValue.arrayUnion(uid)).await()
        val joined = community.copy(memberIds = community.memberIds + uid)
        localStore.upsertCommunity(joined)
        localUpdateBus.tryEmit("communities")
        return joined to "Joined ${community.name}"
    }

    /** Joins the group with this id or invite code, or asks its admins where they approve members. */
    suspend fun requestOrJoinGroup(idOrCode: String): Pair<Chat?, String> {
        val uid = currentUserId
        val key = idOrCode.trim()
        // Signed out or a blank key returns null with this message.
        if (uid.isBlank() || key.isEmpty()) return null to "Invalid group link"
        val col = firestore.collection("chats")
        // Tried as an id, then as an invite code, as for communities.
        val doc = (if (isValidFirestoreDocId(key)) col.document(key).get().await().takeIf { it.exists() } else null)
            ?: col.whereEqualTo("inviteCode", key).limit(1).get().await().documents.firstOrNull()
        // A match that is not a group counts as not found.
        val chat = doc?.toChatCompat()?.takeIf { it.isGroup } ?: return null to "Group not found"
        if (uid in chat.participantIds) return chat to "You're already in ${chat.groupName}"
        val me = cachedMyProfile ?: getUserProfile(uid)
        val name = me?.displayName ?: ""
        // Where approval is needed, a pending request is left and null is returned with the
        // message.
        if (chat.requireAdminApproval) {
            doc.reference.update("pendingJoinRequests", FieldValue.arrayUnion(uid), "pendingJoinRequestNames.$uid", name).await()
            return null to "Join request sent to the group admins"
        }
        doc.reference.update(joinFields(uid, name, me)).await()
        // The local copy gets my uid and name, but not my photo or phone.
        val joined = chat.copy(participantIds = chat.participantIds + uid, participantNames = chat.participantNames + (uid to name))
        localStore.upsertChat(joined)
        localUpdateBus.tryEmit("chats")
        return joined to "Joined ${chat.groupName}"
    }

    suspend fun leaveCommunity(id: String) {
        val uid = currentUserId
        // Signed out or an unusable id does nothing.
        if (uid.isBlank() || !isValidFirestoreDocId(id)) return
        // Leaving also removes any admin role.
        firestore.collection("communities").document(id).update("memberIds", FieldValue.arrayRemove(uid), "adminIds", FieldValue.arrayRemove(uid)).await()
        localStore.getCommunity(id)?.let { localStore.upsertCommunity(it.copy(memberIds = it.memberIds - uid, adminIds = it.adminIds - uid)) }
        localUpdateBus.tryEmit("communities")
    }

    suspend fun unlinkGroupFromCommunity(communityId: String, groupId: String) {
        // Unusable ids do nothing.
        if (!isValidFirestoreDocId(communityId) || !isValidFirestoreDocId(groupId)) return
        // The community's list and the group's communityId are cleared in two writes.
        firestore.collection("communities").document(communityId).update("linkedGroupIds", FieldValue.arrayRemove(groupId)).await()
        firestore.collection("chats").document(groupId).update("communityId", "").await()
        localStore.getCommunity(communityId)?.let { localStore.upsertCommunity(it.copy(linkedGroupIds = it.linkedGroupIds - groupId)) }
        localUpdateBus.tryEmit("communities")
    }

    /** Ghost mode hides my location from the friends map (UserProfile.isMapLocationShared off). */
    suspend fun setMapGhostMode(ghost: Boolean) {
        val uid = currentUserId
        if (uid.isBlank()) return
        // isMapLocationShared is the inverse of ghost.
        firestore.collection("users").document(uid).update("isMapLocationShared", !ghost).await()
        profileCache.remove(uid)
        // The stored profile is updated directly, and the cache entry was dropped above.
        localStore.getUser(uid)?.let { localStore.upsertUser(it.copy(isMapLocationShared = !ghost)) }
        localUpdateBus.tryEmit("user_$uid")
        localUpdateBus.tryEmit("users")
    }


    // ── Study hub, AI helper and the verified gift ────────────────────

    /** The gift shown once after verification is claimed: the flag is cleared on the profile. */
    suspend fun consumeVerifiedGift() {
        val uid = currentUserId
        // Signed out does nothing.
        if (uid.isBlank()) return
        firestore.collection("users").document(uid).set(mapOf("verifiedGiftPending" to false), SetOptions.merge()).await()
        profileCache.remove(uid)
        // Re-read so the cached profile no longer shows the gift.
        getUserProfile(uid)
        localUpdateBus.tryEmit("user_$uid")
    }

    /** The support account answers a message sent to it in its direct chat, as a message of its own. */
    private suspend fun replyAsSupport(chatId: String, query: String, isFirstMessage: Boolean) {
        val me = cachedMyProfile ?: getFastCachedProfile(currentUserId)
        // My cached name and phone go to the support AI. A first message is flagged by the caller.
        val answer = DorvefenSupportAi.generateSupportResponse(query, me?.displayName ?: "User", me?.phoneNumber ?: "", isFirstMessage)
        val msgRef = firestore.collection("chats").document(chatId).collection("messages").document()
        val reply = Message(id = msgRef.id, chatId = chatId, senderId = SUPPORT_UID, senderName = "Pookie Chat Support",
            text = answer, mediaType = "text", timestamp = Timestamp.now(), status = "sent")
        // Stored and announced before the server write.
        localStore.upsertMessage(reply, false)
        core.inMemoryMessagesByChat.remove(chatId)
        localUpdateBus.tryEmit("msg_$chatId")
        // My uid is the only recipient, so my unread count goes up. The write's result is not
        // checked.
        writeMessageRemote(reply, listOf(currentUserId))
    }

}
