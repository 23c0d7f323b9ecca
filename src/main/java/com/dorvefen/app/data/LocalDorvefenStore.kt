/*
 * Keeps an on-device SQLite cache of the app's entities, each stored as a JSON payload, so data
 * can be read without a server round trip and offline writes can be queued for later sync. Small
 * entities (users, chats, calls, statuses, channels, feed posts, config, communities, stickers)
 * share one key-value table keyed by type and id and ordered by a per-type sort_ts. Messages and
 * channel posts have their own tables indexed by parent id and time, and a fourth table is a
 * first-in-first-out queue of pending operations. Writes turn a model into JSON, mostly through
 * the codec functions at the end, and reads parse it back, dropping rows that fail to parse.
 * Message writes can merge receipt data so delivery and read evidence is kept, and callers share
 * one instance obtained through getInstance.
 */
package com.dorvefen.app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.google.firebase.Timestamp
import com.dorvefen.app.model.AppGlobalConfig
import com.dorvefen.app.model.CallSession
import com.dorvefen.app.model.Channel
import com.dorvefen.app.model.ChannelPost
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.Community
import com.dorvefen.app.model.CustomSticker
import com.dorvefen.app.model.InstaPost
import com.dorvefen.app.model.Message
import com.dorvefen.app.model.StatusStory
import com.dorvefen.app.model.UserProfile
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from getInstance. The helper is built on the
 * application context with no cursor factory, and the database file is opened or created, at
 * schema DB_VERSION, the first time readableDatabase or writableDatabase is touched.
 */
class LocalDorvefenStore private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

    companion object {
        private const val TAG = "LocalDorvefenStore"
        private const val DB_NAME = "dorvefen_local_store.db"
        /**
         * Android calls onUpgrade only when this number is higher than the version stored in the
         * database file, so a schema change needs this value raised.
         */
        private const val DB_VERSION = 1

        /**
         * Shared table for every small entity type. The composite primary key (entity_type,
         * entity_id) lets two types reuse the same id without clashing, while a second write of
         * the same type and id replaces the first.
         */
        private const val TABLE_KV = "kv_entities"
        private const val TABLE_MESSAGES = "messages_store"
        private const val TABLE_CHANNEL_POSTS = "channel_posts_store"
        /**
         * Queue of offline operations waiting to be sent. Rows are read in op_id order and removed
         * one by one by the caller once an operation succeeds.
         */
        private const val TABLE_PENDING_OPS = "pending_ops"

        /**
         * These values are written into the entity_type column, so changing one leaves rows saved
         * under the old value unreachable through the new one.
         */
        const val TYPE_USER = "user"
        const val TYPE_CHAT = "chat"
        const val TYPE_CALL = "call"
        const val TYPE_STATUS = "status"
        const val TYPE_CHANNEL = "channel"
        const val TYPE_INSTA_POST = "insta_post"
        const val TYPE_CONFIG = "config"
        const val TYPE_COMMUNITY = "community"
        const val TYPE_CUSTOM_STICKER = "custom_sticker"

        /**
         * Volatile so a thread that reads a non-null instance outside the lock also sees the fully
         * built object published by the thread that created it.
         */
        @Volatile
        private var instance: LocalDorvefenStore? = null

        /**
         * Double-checked locking: the unlocked read serves every call after the first, and the
         * second check inside synchronized stops two racing first callers from each building a
         * helper. The application context is kept rather than the caller's context, so an Activity
         * passed in is not held by the singleton.
         */
        fun getInstance(context: Context): LocalDorvefenStore {
            return instance ?: synchronized(this) {
                instance ?: LocalDorvefenStore(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * onConfigure runs on each open before onCreate or onUpgrade. Write-ahead logging lets reads
     * go on while a write transaction is open. If enabling it throws, the exception is dropped and
     * the database keeps its default journal mode.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        try {
            db.enableWriteAheadLogging()
        } catch (e: Exception) {
        }
    }

    /**
     * Creates all four tables and their indexes. Every statement uses IF NOT EXISTS, which is what
     * lets onUpgrade call this method again on a database that already has some of the tables.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_KV (
                entity_type TEXT NOT NULL,
                entity_id TEXT NOT NULL,
                payload_json TEXT NOT NULL,
                sort_ts INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY (entity_type, entity_id)
            )
        """.trimIndent()
        )
        // Matches getAllKv's filter on entity_type and its ordering by sort_ts descending, so the
        // newest-first listing can walk the index instead of sorting.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_kv_type_ts ON $TABLE_KV (entity_type, sort_ts DESC)")

        // is_pending is used as a three-way flag by the methods below: 0 for rows matching the
        // server, 1 for local writes not yet confirmed, and 2 for messages that arrived through
        // upsertRelayMessage.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_MESSAGES (
                message_id TEXT PRIMARY KEY,
                chat_id TEXT NOT NULL,
                timestamp_ms INTEGER NOT NULL,
                payload_json TEXT NOT NULL,
                is_pending INTEGER NOT NULL DEFAULT 0
            )
        """.trimIndent()
        )
        // Serves getMessages' per-chat query ordered by time and the time-window scan in
        // replaceMessagesForChat.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_msg_chat_ts ON $TABLE_MESSAGES (chat_id, timestamp_ms ASC)")

        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_CHANNEL_POSTS (
                post_id TEXT PRIMARY KEY,
                channel_id TEXT NOT NULL,
                timestamp_ms INTEGER NOT NULL,
                payload_json TEXT NOT NULL
            )
        """.trimIndent()
        )
        // Serves getChannelPosts, which takes a channel's newest posts by timestamp.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_ch_post_ts ON $TABLE_CHANNEL_POSTS (channel_id, timestamp_ms ASC)")

        // AUTOINCREMENT keeps op_id rising across deletes, so ordering by op_id gives insertion
        // order, and a re-queued operation always lands behind older ones.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_PENDING_OPS (
                op_id INTEGER PRIMARY KEY AUTOINCREMENT,
                op_type TEXT NOT NULL,
                target_id TEXT NOT NULL,
                payload_json TEXT NOT NULL,
                created_at_ms INTEGER NOT NULL,
                attempts INTEGER NOT NULL DEFAULT 0
            )
        """.trimIndent()
        )
    }

    /**
     * Reruns only the CREATE ... IF NOT EXISTS statements: tables absent from the old file are
     * added, while existing tables keep their columns and rows unchanged.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onCreate(db)
    }

    /**
     * Empties all four tables inside one transaction, so either all are cleared or, if a delete
     * throws, none are. The schema stays in place and the failure is only logged.
     */
    fun clearAll() {
        try {
            val w = writableDatabase
            w.beginTransaction()
            try {
                w.delete(TABLE_KV, null, null)
                w.delete(TABLE_MESSAGES, null, null)
                w.delete(TABLE_CHANNEL_POSTS, null, null)
                w.delete(TABLE_PENDING_OPS, null, null)
                w.setTransactionSuccessful()
            } finally {
                w.endTransaction()
            }
        } catch (e: Exception) {
            Log.w(TAG, "clearAll error: ${e.message}")
        }
    }

    // ==========================================
    // Generic KV helpers (used by small entities)
    // ==========================================

    private fun upsertKv(type: String, id: String, json: String, sortTs: Long) {
        // An empty id would still be a valid key, so it is rejected here to keep id-less objects
        // from overwriting one another under the same empty key.
        if (id.isEmpty()) return
        try {
            val cv = ContentValues().apply {
                put("entity_type", type)
                put("entity_id", id)
                put("payload_json", json)
                put("sort_ts", sortTs)
            }
            // CONFLICT_REPLACE deletes any row with the same (entity_type, entity_id) and inserts
            // this one, so the newest write wins as a whole; nothing from the old payload is
            // merged.
            writableDatabase.insertWithOnConflict(
                TABLE_KV, null, cv, SQLiteDatabase.CONFLICT_REPLACE
            )
        } catch (e: Exception) {
            Log.w(TAG, "upsertKv($type,$id) error: ${e.message}")
        }
    }

    private fun deleteKv(type: String, id: String) {
        if (id.isEmpty()) return
        try {
            writableDatabase.delete(TABLE_KV, "entity_type=? AND entity_id=?", arrayOf(type, id))
        } catch (e: Exception) {
        }
    }

    /**
     * Returns the raw JSON payload, or null when the id is empty, no row matches, or the query
     * throws; callers parse it themselves.
     */
    private fun getKv(type: String, id: String): String? {
        if (id.isEmpty()) return null
        return try {
            readableDatabase.rawQuery(
                "SELECT payload_json FROM $TABLE_KV WHERE entity_type=? AND entity_id=? LIMIT 1",
                arrayOf(type, id)
            ).use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
        } catch (t: Throwable) {
            Log.w(TAG, "getKv($type,$id) error: ${t.message}")
            null
        }
    }

    /**
     * Returns at most limit payloads of one type, newest sort_ts first. Null or empty payloads are
     * skipped. If the query throws partway, the catch returns an empty list rather than the rows
     * read so far.
     */
    private fun getAllKv(type: String, limit: Int = 200): List<String> {
        val out = mutableListOf<String>()
        try {
            readableDatabase.rawQuery(
                "SELECT payload_json FROM $TABLE_KV WHERE entity_type=? ORDER BY sort_ts DESC LIMIT ?",
                arrayOf(type, limit.toString())
            ).use { c ->
                while (c.moveToNext()) {
                    val json = c.getString(0)
                    if (!json.isNullOrEmpty()) out.add(json)
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "getAllKv($type) error: ${t.message}")
            return emptyList()
        }
        return out
    }

    // ==========================================
    // Users
    // ==========================================

    fun upsertUser(user: UserProfile) {
        // sort_ts is the user's lastSeen in milliseconds, so getAllUsers lists the most recently
        // seen users first; tsToMs maps a null timestamp to the current time.
        if (user.id.isEmpty()) return
        val json = userToJson(user).toString()
        upsertKv(TYPE_USER, user.id, json, tsToMs(user.lastSeen))
    }

    /**
     * Writes the same row shape as upsertUser, but the whole batch runs in one transaction. If an
     * exception escapes the loop, the transaction ends without being marked successful and the
     * batch's earlier inserts are rolled back.
     */
    fun upsertUsers(users: List<UserProfile>) {
        if (users.isEmpty()) return
        try {
            val w = writableDatabase
            w.beginTransaction()
            try {
                for (u in users) {
                    if (u.id.isEmpty()) continue
                    val cv = ContentValues().apply {
                        put("entity_type", TYPE_USER)
                        put("entity_id", u.id)
                        put("payload_json", userToJson(u).toString())
                        put("sort_ts", tsToMs(u.lastSeen))
                    }
                    w.insertWithOnConflict(TABLE_KV, null, cv, SQLiteDatabase.CONFLICT_REPLACE)
                }
                w.setTransactionSuccessful()
            } finally {
                w.endTransaction()
            }
        } catch (e: Exception) {
            Log.w(TAG, "upsertUsers error: ${e.message}")
        }
    }

    /**
     * Returns null both when no row exists and when the stored payload is not valid JSON, so
     * callers cannot tell the two apart.
     */
    fun getUser(uid: String): UserProfile? {
        val json = getKv(TYPE_USER, uid) ?: return null
        return try {
            jsonToUser(JSONObject(json))
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Reads up to 1000 users ordered by lastSeen, then drops blank ids and the excluded uid.
     * Because filtering happens after the cap, fewer than 1000 users can come back even when more
     * are cached.
     */
    fun getAllUsers(excludeUid: String = ""): List<UserProfile> {
        return getAllKv(TYPE_USER, 1000).mapNotNull { json ->
            try {
                jsonToUser(JSONObject(json))
            } catch (e: Exception) {
                null
            }
        }.filter { user ->
            user.id.isNotBlank() && (excludeUid.isEmpty() || user.id != excludeUid)
        }
    }

    /**
     * Batch fetch users by a set of user IDs, one SQLite query per chunk of 200 ids.
     * Skips ids that have no cached row; falls back to per-id lookups on error.
     */
    fun getUsersByIds(uids: List<String>): List<UserProfile> {
        // Input is trimmed, emptied entries dropped and duplicates removed before querying; for
        // example [" a", "a", ""] becomes ["a"].
        val ids = uids.asSequence().map { it.trim() }.filter { it.isNotEmpty() }.distinct().toList()
        if (ids.isEmpty()) return emptyList()
        val out = ArrayList<UserProfile>(ids.size)
        try {
            // Batches of 200 ids plus the type parameter keep each statement's bound arguments
            // well below SQLite's host-parameter limit.
            ids.chunked(200).forEach { chunk ->
                val placeholders = chunk.joinToString(",") { "?" }
                // Rows come back in SQLite's order, not the order of uids, and ids with no cached
                // row are simply absent from the result.
                readableDatabase.rawQuery(
                    "SELECT payload_json FROM $TABLE_KV WHERE entity_type=? AND entity_id IN ($placeholders)",
                    arrayOf(TYPE_USER) + chunk
                ).use { c ->
                    while (c.moveToNext()) {
                        val json = c.getString(0) ?: continue
                        // A payload that fails to parse is skipped so one bad row does not cost
                        // the rest of the batch.
                        try { out.add(jsonToUser(JSONObject(json))) } catch (e: Exception) { }
                    }
                }
            }
            // Reached only when every chunk succeeded. If any chunk throws, users already gathered
            // are discarded and the fallback below looks up every id again.
            return out
        } catch (t: Throwable) {
            Log.w(TAG, "getUsersByIds batch error: ${t.message}")
        }
        val fallback = ArrayList<UserProfile>()
        // Fallback issues one getUser query per id, in input order, skipping ids with no row or an
        // unparseable payload.
        ids.forEach { id -> getUser(id)?.let { fallback.add(it) } }
        return fallback
    }

    /**
     * Removes only the user's key-value row; chats, messages and calls that name the user are left
     * untouched.
     */
    fun deleteUser(uid: String) = deleteKv(TYPE_USER, uid)

    // ==========================================
    // Chats
    // ==========================================

    fun upsertChat(chat: Chat) {
        // The row key is id, or chatId when id is empty; a chat with neither is not stored.
        val id = chat.id.ifEmpty { chat.chatId }
        if (id.isEmpty()) return
        // Copies the chosen key into both fields so later reads agree; for example id "" and
        // chatId "direct_x" are saved as id "direct_x" and chatId "direct_x". sort_ts is the last
        // message time, so getAllChats lists the most recently active chats first.
        val normalized = if (chat.id.isEmpty() || chat.chatId.isEmpty()) {
            chat.copy(id = id, chatId = id)
        } else chat
        val json = chatToJson(normalized).toString()
        upsertKv(TYPE_CHAT, id, json, tsToMs(normalized.lastMessageTimestamp))
    }

    /**
     * Batch form of upsertChat with the same key choice and normalization, written in one
     * transaction that rolls back if an exception escapes the loop.
     */
    fun upsertChats(chats: List<Chat>) {
        if (chats.isEmpty()) return
        try {
            val w = writableDatabase
            w.beginTransaction()
            try {
                for (c in chats) {
                    val id = c.id.ifEmpty { c.chatId }
                    if (id.isEmpty()) continue
                    val normalized = if (c.id.isEmpty() || c.chatId.isEmpty())
                        c.copy(id = id, chatId = id) else c
                    val cv = ContentValues().apply {
                        put("entity_type", TYPE_CHAT)
                        put("entity_id", id)
                        put("payload_json", chatToJson(normalized).toString())
                        put("sort_ts", tsToMs(normalized.lastMessageTimestamp))
                    }
                    w.insertWithOnConflict(TABLE_KV, null, cv, SQLiteDatabase.CONFLICT_REPLACE)
                }
                w.setTransactionSuccessful()
            } finally {
                w.endTransaction()
            }
        } catch (e: Exception) {
            Log.w(TAG, "upsertChats error: ${e.message}")
        }
    }

    /**
     * Looks up by row key, which upsertChat takes from id falling back to chatId.
     */
    fun getChat(chatId: String): Chat? {
        val json = getKv(TYPE_CHAT, chatId) ?: return null
        return try {
            jsonToChat(JSONObject(json))
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Reads up to 400 chats, newest activity first, and only then keeps those listing
     * participantUid, so the filter can return fewer than 400 even when more matching chats are
     * cached.
     */
    fun getAllChats(participantUid: String = ""): List<Chat> {
        return getAllKv(TYPE_CHAT, 400).mapNotNull { json ->
            try {
                jsonToChat(JSONObject(json))
            } catch (e: Exception) {
                null
            }
        }.filter { chat ->
            participantUid.isEmpty() || chat.participantIds.contains(participantUid)
        }
    }

    /**
     * Removes the chat entry and then every cached message whose chat_id matches, as two separate
     * statements; a failure in the message delete is swallowed.
     */
    fun deleteChat(chatId: String) {
        deleteKv(TYPE_CHAT, chatId)
        try {
            writableDatabase.delete(TABLE_MESSAGES, "chat_id=?", arrayOf(chatId))
        } catch (e: Exception) {
        }
    }

    // ==========================================
    // Messages
    // ==========================================

    fun upsertMessage(msg: Message, isPending: Boolean = false) {
        // Both ids are required because message_id is the primary key and chat_id is a NOT NULL
        // column that getMessages filters on.
        if (msg.id.isEmpty() || msg.chatId.isEmpty()) return
        // Passing true marks the row pending (1). Passing false keeps whatever flag the row
        // already has, so re-saving an unsent or relay message with the default argument does not
        // reset it; a missing row or failed read gives 0.
        val pendingFlag = if (isPending) 1 else run {
            // preserve existing flag
            try {
                readableDatabase.rawQuery(
                    "SELECT is_pending FROM $TABLE_MESSAGES WHERE message_id=? LIMIT 1",
                    arrayOf(msg.id)
                ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
            } catch (e: Exception) { 0 }
        }
        try {
            // Unlike upsertRelayMessage, the payload is written as given: receipt data in an
            // existing cached copy is not merged but replaced together with the row.
            val cv = ContentValues().apply {
                put("message_id", msg.id)
                put("chat_id", msg.chatId)
                put("timestamp_ms", tsToMs(msg.timestamp))
                put("payload_json", messageToJson(msg).toString())
                put("is_pending", pendingFlag)
            }
            writableDatabase.insertWithOnConflict(
                TABLE_MESSAGES, null, cv, SQLiteDatabase.CONFLICT_REPLACE
            )
        } catch (e: Exception) {
            Log.w(TAG, "upsertMessage error: ${e.message}")
        }
    }

    /**
     * Monotonic status rank so later receipts can't "un-deliver" a message:
     * sending < sent < delivered < read.
     */
    private fun statusRank(status: String?): Int = when (status) {
        "sending" -> 0
        "sent" -> 1
        "delivered" -> 2
        "read", "seen" -> 3
        else -> 1
    }

    /**
     * Merge incoming message with any existing local copy, keeping receipt
     * metadata (delivered/read timestamps & ids) monotonic so a later event
     * with less info doesn't erase earlier evidence.
     */
    private fun mergeReceiptMetadata(existing: Message?, incoming: Message): Message {
        // With no cached copy there is nothing to preserve, so the incoming message is stored
        // unchanged.
        if (existing == null) return incoming
        // List unions keep existing entries first and add new ones in order; for example existing
        // [a, b] and incoming [b, c] give [a, b, c].
        val mergedDelTo = (existing.deliveredTo + incoming.deliveredTo).distinct()
        // Map plus lets incoming values win per key while keeping keys only the existing copy has;
        // for example {a: 100} and {a: 200, b: 300} give {a: 200, b: 300}.
        val mergedDelTs = existing.deliveredTimestamps + incoming.deliveredTimestamps
        val mergedReadBy = (existing.readBy + incoming.readBy).distinct()
        val mergedReadTs = existing.readTimestamps + incoming.readTimestamps
        // status: keep the higher rank
        val mergedStatus = if (statusRank(existing.status) > statusRank(incoming.status)) {
            existing.status
        } else incoming.status
        // reactions: prefer the non-empty map, incoming wins on conflict
        val mergedReactions = if (incoming.reactions.isNotEmpty()) incoming.reactions else existing.reactions
        val mergedPollVotes = if (incoming.pollVotes.isNotEmpty()) incoming.pollVotes else existing.pollVotes
        val mergedStarred = if (incoming.starredBy.isNotEmpty()) incoming.starredBy else existing.starredBy
        // deletedFor is a union, so once a user id is recorded here a later snapshot without it
        // does not remove it.
        val mergedDeletedFor = (existing.deletedFor + incoming.deletedFor).distinct()
        // deliveredAt/readAt: prefer incoming, fall back to the existing value
        val mergedDeliveredAt = incoming.deliveredAt ?: existing.deliveredAt
        val mergedReadAt = incoming.readAt ?: existing.readAt
        // Every field not listed is taken from the incoming message, so text, media and timestamp
        // follow the newer copy.
        return incoming.copy(
            reactions = mergedReactions,
            deliveredAt = mergedDeliveredAt,
            readAt = mergedReadAt,
            deliveredTo = mergedDelTo,
            deliveredTimestamps = mergedDelTs,
            readBy = mergedReadBy,
            readTimestamps = mergedReadTs,
            isEdited = incoming.isEdited || existing.isEdited,
            starredBy = mergedStarred,
            pollVotes = mergedPollVotes,
            deletedFor = mergedDeletedFor,
            status = mergedStatus
        )
    }

    /**
     * Insert/merge a relayed message, keeping full receipt metadata.
     * Stored with is_pending=2 to mark it as relay-inbound.
     */
    fun upsertRelayMessage(msg: Message) {
        // Requires both ids, as the merge and the row key depend on them.
        if (msg.id.isEmpty() || msg.chatId.isEmpty()) return
        try {
            // getMessage finds the cached copy by message_id, which is the table's primary key.
            val existing = getMessage(msg.chatId, msg.id)
            val merged = mergeReceiptMetadata(existing, msg)
            val cv = ContentValues().apply {
                put("message_id", merged.id)
                put("chat_id", merged.chatId)
                put("timestamp_ms", tsToMs(merged.timestamp))
                put("payload_json", messageToJson(merged).toString())
                // Flag 2 replaces any earlier flag, including 1 for a local pending copy;
                // replaceMessagesForChat deletes only rows with flag 0, so relay rows survive a
                // server resync until written again with 0.
                put("is_pending", 2) // 2 = relay-inbound
            }
            writableDatabase.insertWithOnConflict(
                TABLE_MESSAGES, null, cv, SQLiteDatabase.CONFLICT_REPLACE
            )
        } catch (e: Exception) {
            Log.w(TAG, "upsertRelayMessage error: ${e.message}")
        }
    }

    /**
     * Local-first receipt update (sent -> delivered -> read). Updates status and
     * the appropriate metadata list (deliveredTo/readBy) plus first-tick
     * timestamps. Monotonic: never downgrades status or removes evidence.
     *
     * [actorUid] is the user who performed the action (the recipient for a
     * delivered/read ack).
     * Returns true if anything actually changed.
     */
    fun updateMessageStatus(
        chatId: String,
        messageId: String,
        newStatus: String,
        deliveredAtMs: Long = 0L,
        readAtMs: Long = 0L,
        actorUid: String = ""
    ): Boolean {
        // No write is attempted without both ids; false tells the caller nothing changed.
        if (chatId.isEmpty() || messageId.isEmpty()) return false
        // The update needs a cached copy to build on; an ack for a message never stored locally is
        // dropped and reported as no change.
        val existing = getMessage(chatId, messageId) ?: return false
        val actor = actorUid.trim()
        // Strictly greater, so "read" and "seen", which share rank 3, do not count as an advance
        // over one another.
        val statusUp = statusRank(newStatus) > statusRank(existing.status)
        // Any ack from an actor counts as delivery evidence, so a read ack from a user not yet in
        // deliveredTo also adds them there.
        val deliveredNew = actor.isNotEmpty() && !existing.deliveredTo.contains(actor)
        val isRead = newStatus == "read" || newStatus == "seen"
        val readNew = isRead && actor.isNotEmpty() && !existing.readBy.contains(actor)
        // Already fully acked by this actor and status doesn't advance? nothing to do.
        if (!statusUp && !deliveredNew && !readNew) return false

        // Fallback time for per-actor entries: readAtMs first, then deliveredAtMs, then the clock.
        // For example a read ack with readAtMs 5000 and deliveredAtMs 0 records 5000 as that
        // actor's delivered time too.
        val nowMs = when {
            readAtMs > 0L -> readAtMs
            deliveredAtMs > 0L -> deliveredAtMs
            else -> System.currentTimeMillis()
        }
        // deliveredTo / deliveredTimestamps
        val newDelTo = if (actor.isNotEmpty()) (existing.deliveredTo + actor).distinct() else existing.deliveredTo
        // An actor's first delivered time is kept; later acks never overwrite an existing entry in
        // deliveredTimestamps.
        val newDelTs = if (actor.isNotEmpty() && !existing.deliveredTimestamps.containsKey(actor)) {
            existing.deliveredTimestamps + (actor to (if (deliveredAtMs > 0) deliveredAtMs else nowMs))
        } else existing.deliveredTimestamps
        // readBy / readTimestamps
        val newReadBy = if (isRead && actor.isNotEmpty()) (existing.readBy + actor).distinct() else existing.readBy
        // Same first-time-wins rule for read timestamps, applied only when the new status is a
        // read status and an actor is given.
        val newReadTs = if (isRead && actor.isNotEmpty() && !existing.readTimestamps.containsKey(actor)) {
            existing.readTimestamps + (actor to (if (readAtMs > 0) readAtMs else nowMs))
        } else existing.readTimestamps

        // The stored status moves only upward; an ack whose status is not higher keeps the
        // existing status while still recording the actor.
        val finalStatus = if (statusUp) newStatus else existing.status
        // deliveredAt is set once. An existing value is kept; otherwise deliveredAtMs above 0 is
        // converted, for example 1234567 ms to Timestamp(1234, 567000000), and with no time given
        // it stays null even though the status may advance.
        val newDeliveredAt = existing.deliveredAt ?: if (deliveredAtMs > 0) {
            Timestamp(deliveredAtMs / 1000L, ((deliveredAtMs % 1000L) * 1_000_000).toInt())
        } else null
        // readAt follows the same set-once rule, filled only by a read status carrying readAtMs
        // above 0.
        val newReadAt = existing.readAt ?: if (isRead && readAtMs > 0) {
            Timestamp(readAtMs / 1000L, ((readAtMs % 1000L) * 1_000_000).toInt())
        } else null
        val updated = existing.copy(
            deliveredAt = newDeliveredAt,
            readAt = newReadAt,
            deliveredTo = newDelTo,
            deliveredTimestamps = newDelTs,
            readBy = newReadBy,
            readTimestamps = newReadTs,
            status = finalStatus
        )
        // Only payload_json is rewritten; timestamp_ms and is_pending keep their stored values.
        // The result is true when the update touched a row, false when it matched none or threw.
        return try {
            val cv = ContentValues().apply {
                put("payload_json", messageToJson(updated).toString())
            }
            val rows = writableDatabase.update(
                TABLE_MESSAGES, cv, "message_id=?", arrayOf(messageId)
            )
            rows > 0
        } catch (e: Exception) { false }
    }

    /**
     * Clearing the flag to 0 also clears the relay flag 2, and makes the row eligible for removal
     * by replaceMessagesForChat if a later server batch leaves it out.
     */
    fun markMessageSynced(messageId: String) {
        if (messageId.isEmpty()) return
        try {
            val cv = ContentValues().apply { put("is_pending", 0) }
            writableDatabase.update(TABLE_MESSAGES, cv, "message_id=?", arrayOf(messageId))
        } catch (e: Exception) {
        }
    }

    /**
     * Syncs a chat's cached messages with the batch returned by the server.
     * Synced rows (is_pending=0) at or after the batch's oldest timestamp that the
     * server no longer returns are deleted; pending and relay rows are kept.
     * Server messages are then merged with any cached copy and written back.
     */
    fun replaceMessagesForChat(chatId: String, serverMessages: List<Message>) {
        // An empty batch does nothing, so this cannot be used to clear a chat's cached messages.
        if (chatId.isEmpty() || serverMessages.isEmpty()) return
        try {
            val w = writableDatabase
            w.beginTransaction()
            try {
                // Server messages without an id cannot be keyed and are ignored.
                val validServer = serverMessages.filter { it.id.isNotEmpty() }
                // This return happens inside the transaction; the finally block ends it without
                // setTransactionSuccessful, so nothing is committed.
                if (validServer.isEmpty()) return
                // The window starts at the oldest returned message. Example: server messages at
                // 1000, 2000 and 3000 ms, cached synced rows at 500 and 1500 not in the batch:
                // 1500 is deleted, 500 is kept because it lies before the window.
                val minServerTs = validServer.minOf { tsToMs(it.timestamp) }
                val serverIds = validServer.map { it.id }.toSet()
                // 1) Remove synced rows within the server window that the server did not return
                val candidates = mutableListOf<String>()
                // Only rows with is_pending=0 are candidates, so pending local sends (1) and relay
                // rows (2) survive even when the server did not return them.
                w.rawQuery(
                    "SELECT message_id FROM $TABLE_MESSAGES " +
                        "WHERE chat_id=? AND is_pending=0 AND timestamp_ms>=?",
                    arrayOf(chatId, minServerTs.toString())
                ).use { c ->
                    while (c.moveToNext()) {
                        val id = c.getString(0) ?: continue
                        if (!serverIds.contains(id)) candidates.add(id)
                    }
                }
                // Deletes run inside the same transaction as the writes below, so the chat never
                // shows a half-applied resync.
                candidates.forEach { id ->
                    w.delete(TABLE_MESSAGES, "message_id=?", arrayOf(id))
                }

                // 2) Load cached copies of the server messages in chunks
                val existingById = HashMap<String, Message>(validServer.size)
                // Cached copies are loaded before any write so the merge sees local receipt data.
                // The query also filters on chat_id, so a row with the same message_id under
                // another chat is not merged, though the insert below replaces it since message_id
                // alone is the key.
                validServer.map { it.id }.chunked(200).forEach { chunk ->
                    val placeholders = chunk.joinToString(",") { "?" }
                    w.rawQuery(
                        "SELECT message_id, payload_json FROM $TABLE_MESSAGES " +
                            "WHERE chat_id=? AND message_id IN ($placeholders)",
                        arrayOf(chatId) + chunk
                    ).use { c ->
                        while (c.moveToNext()) {
                            val id = c.getString(0) ?: continue
                            val json = c.getString(1) ?: continue
                            try {
                                // A cached copy that fails to parse is ignored and the server copy
                                // is written without a merge.
                                existingById[id] = jsonToMessage(JSONObject(json))
                            } catch (e: Exception) {
                            }
                        }
                    }
                }

                // 3) Write/overwrite with fresh server data
                validServer.forEach { m ->
                    // Merge with any existing local copy so receipt metadata
                    // recorded while offline is never lost by the server snapshot.
                    val merged = mergeReceiptMetadata(existingById[m.id], m)
                    val cv = ContentValues().apply {
                        put("message_id", merged.id)
                        // chat_id comes from the argument, not from the message, so every written
                        // row is grouped under the chat being resynced.
                        put("chat_id", chatId)
                        put("timestamp_ms", tsToMs(merged.timestamp))
                        put("payload_json", messageToJson(merged).toString())
                        // Every written row is marked synced, so a message that was pending or
                        // relay-inbound becomes 0 once the server returns it.
                        put("is_pending", 0)
                    }
                    w.insertWithOnConflict(
                        TABLE_MESSAGES, null, cv, SQLiteDatabase.CONFLICT_REPLACE
                    )
                }
                // Commits the deletes and writes together; if anything threw, the catch below logs
                // it and the transaction rolls back.
                w.setTransactionSuccessful()
            } finally {
                w.endTransaction()
            }
        } catch (t: Throwable) {
            Log.w(TAG, "replaceMessagesForChat error: ${t.message}")
        }
    }

    /**
     * The inner query takes the newest rows by time and the outer query flips them to oldest
     * first; for example with 100 cached messages and limit 80, messages 21 to 100 come back in
     * ascending order.
     */
    fun getMessages(chatId: String, limit: Int = 80): List<Message> {
        if (chatId.isEmpty()) return emptyList()
        val lim = limit.coerceAtLeast(16)
        val list = ArrayList<Message>(lim)
        // One clock reading is used for the whole loop, so every row is judged against the same
        // instant.
        val nowEpochMs = System.currentTimeMillis()
        try {
            readableDatabase.rawQuery(
                "SELECT payload_json FROM (" +
                        "SELECT payload_json, timestamp_ms FROM $TABLE_MESSAGES " +
                        "WHERE chat_id=? ORDER BY timestamp_ms DESC LIMIT ?" +
                        ") ORDER BY timestamp_ms ASC",
                arrayOf(chatId, limit.toString())
            ).use { c ->
                while (c.moveToNext()) {
                    val json = c.getString(0) ?: continue
                    try {
                        val msg = jsonToMessage(JSONObject(json))
                        // Expired messages are hidden at read time but not deleted; expiresAtMs 0
                        // means no expiry. Hidden rows still count toward the SQL limit, so the
                        // list can be shorter than asked.
                        if (msg.expiresAtMs > 0L && nowEpochMs > msg.expiresAtMs) {
                            continue
                        }
                        list.add(msg)
                    } catch (t: Throwable) {
                        Log.w(TAG, "Skipping unreadable message row in $chatId: ${t.message}")
                    }
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "getMessages batch error: ${t.message}")
            // A failed query returns an empty list instead of the rows parsed before the error.
            return emptyList()
        }
        return list
    }

    /**
     * message_id is the primary key, so at most one row matches; a missing row, null payload or
     * parse failure all yield null.
     */
    fun getMessage(chatId: String, messageId: String): Message? {
        if (messageId.isEmpty()) return null
        return try {
            readableDatabase.rawQuery(
                "SELECT payload_json FROM $TABLE_MESSAGES WHERE message_id=? LIMIT 1",
                arrayOf(messageId)
            ).use { c ->
                if (!c.moveToFirst()) null else {
                    val payloadJson = c.getString(0)
                    if (payloadJson == null) null else jsonToMessage(JSONObject(payloadJson))
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "getMessage($messageId) error: ${t.message}")
            null
        }
    }

    /**
     * Removes only the cached row; pending operations that refer to the message stay queued.
     */
    fun deleteMessageLocal(messageId: String) {
        if (messageId.isEmpty()) return
        try {
            writableDatabase.delete(TABLE_MESSAGES, "message_id=?", arrayOf(messageId))
        } catch (e: Exception) {
        }
    }

    // ==========================================
    // Calls
    // ==========================================

    fun upsertCall(call: CallSession) {
        // sort_ts is the call's timestamp, so getAllCalls lists the newest calls first.
        if (call.callId.isEmpty()) return
        val json = callToJson(call).toString()
        upsertKv(TYPE_CALL, call.callId, json, tsToMs(call.timestamp))
    }

    /**
     * Batch form of upsertCall in one transaction; an exception that escapes rolls the batch back
     * and is dropped without logging.
     */
    fun upsertCalls(calls: List<CallSession>) {
        if (calls.isEmpty()) return
        try {
            val w = writableDatabase
            w.beginTransaction()
            try {
                for (c in calls) {
                    if (c.callId.isEmpty()) continue
                    val cv = ContentValues().apply {
                        put("entity_type", TYPE_CALL)
                        put("entity_id", c.callId)
                        put("payload_json", callToJson(c).toString())
                        put("sort_ts", tsToMs(c.timestamp))
                    }
                    w.insertWithOnConflict(TABLE_KV, null, cv, SQLiteDatabase.CONFLICT_REPLACE)
                }
                w.setTransactionSuccessful()
            } finally {
                w.endTransaction()
            }
        } catch (e: Exception) {
        }
    }

    fun getAllCalls(uid: String = "", limit: Int = 60): List<CallSession> {
        // Only the [limit] newest calls are read, and the participant filter runs after that cap.
        return getAllKv(TYPE_CALL, limit).mapNotNull { json ->
            try {
                jsonToCall(JSONObject(json))
            } catch (e: Exception) {
                null
            }
        }.filter { call ->
            uid.isEmpty() || call.participantIds.contains(uid)
        }
    }

    /**
     * Removes one cached call by its callId; an empty id is ignored by deleteKv.
     */
    fun deleteCall(callId: String) = deleteKv(TYPE_CALL, callId)

    /** Remove the cached calls this user takes part in from the local cache. */
    fun clearCallsForUser(uid: String) {
        // Every cached call, not only the 60 newest, is checked.
        getAllCalls(uid, Int.MAX_VALUE).forEach { deleteKv(TYPE_CALL, it.callId) }
    }

    // ==========================================
    // Statuses
    // ==========================================

    fun upsertStatus(story: StatusStory) {
        // sort_ts is the story's timestamp, which getRecentStatuses uses to pick the newest
        // entries.
        if (story.id.isEmpty()) return
        val json = statusToJson(story).toString()
        upsertKv(TYPE_STATUS, story.id, json, tsToMs(story.timestamp))
    }

    /**
     * Batch form of upsertStatus in one transaction; errors roll the batch back and are swallowed.
     */
    fun upsertStatuses(stories: List<StatusStory>) {
        if (stories.isEmpty()) return
        try {
            val w = writableDatabase
            w.beginTransaction()
            try {
                for (s in stories) {
                    if (s.id.isEmpty()) continue
                    val cv = ContentValues().apply {
                        put("entity_type", TYPE_STATUS)
                        put("entity_id", s.id)
                        put("payload_json", statusToJson(s).toString())
                        put("sort_ts", tsToMs(s.timestamp))
                    }
                    w.insertWithOnConflict(TABLE_KV, null, cv, SQLiteDatabase.CONFLICT_REPLACE)
                }
                w.setTransactionSuccessful()
            } finally {
                w.endTransaction()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Returns null when no row exists or the payload cannot be parsed.
     */
    fun getStatus(statusId: String): StatusStory? {
        val json = getKv(TYPE_STATUS, statusId) ?: return null
        return try {
            jsonToStatus(JSONObject(json))
        } catch (e: Exception) {
            null
        }
    }

    fun getRecentStatuses(): List<StatusStory> {
        // Filter expired (>24h) locally
        val cutoffSec = System.currentTimeMillis() / 1000L - 86400L
        // Only the 50 newest stories are read before the age filter, and one posted exactly at the
        // cutoff second is kept because the check is >=.
        return getAllKv(TYPE_STATUS, 50).mapNotNull { json ->
            try {
                jsonToStatus(JSONObject(json))
            } catch (e: Exception) {
                null
            }
        }.filter { s -> s.timestamp.seconds >= cutoffSec }
    }

    fun deleteStatus(statusId: String) = deleteKv(TYPE_STATUS, statusId)

    // ==========================================
    // Channels
    // ==========================================

    fun upsertChannel(channel: Channel) {
        // sort_ts holds followersCount, not a time, so getAllChannels orders channels by follower
        // count, largest first.
        if (channel.id.isEmpty()) return
        val json = channelToJson(channel).toString()
        upsertKv(TYPE_CHANNEL, channel.id, json, channel.followersCount)
    }

    fun upsertChannels(channels: List<Channel>) {
        if (channels.isEmpty()) return
        try {
            val w = writableDatabase
            w.beginTransaction()
            try {
                for (ch in channels) {
                    if (ch.id.isEmpty()) continue
                    val cv = ContentValues().apply {
                        put("entity_type", TYPE_CHANNEL)
                        put("entity_id", ch.id)
                        put("payload_json", channelToJson(ch).toString())
                        // Same follower-count sort key as upsertChannel; the batch is written in
                        // one transaction.
                        put("sort_ts", ch.followersCount)
                    }
                    w.insertWithOnConflict(TABLE_KV, null, cv, SQLiteDatabase.CONFLICT_REPLACE)
                }
                w.setTransactionSuccessful()
            } finally {
                w.endTransaction()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Returns null when the channel is not cached or its payload fails to parse.
     */
    fun getChannel(channelId: String): Channel? {
        val json = getKv(TYPE_CHANNEL, channelId) ?: return null
        return try {
            jsonToChannel(JSONObject(json))
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns at most 40 channels, most followers first, skipping rows that fail to parse.
     */
    fun getAllChannels(): List<Channel> {
        return getAllKv(TYPE_CHANNEL, 40).mapNotNull { json ->
            try {
                jsonToChannel(JSONObject(json))
            } catch (e: Exception) {
                null
            }
        }
    }

    // Channel Posts
    fun upsertChannelPost(post: ChannelPost) {
        // Both ids are required: post_id is the key and channel_id groups posts for
        // getChannelPosts.
        if (post.id.isEmpty() || post.channelId.isEmpty()) return
        try {
            val cv = ContentValues().apply {
                put("post_id", post.id)
                put("channel_id", post.channelId)
                put("timestamp_ms", tsToMs(post.timestamp))
                put("payload_json", channelPostToJson(post).toString())
            }
            // A post with an existing post_id is replaced whole, even if it now names a different
            // channel.
            writableDatabase.insertWithOnConflict(TABLE_CHANNEL_POSTS, null, cv, SQLiteDatabase.CONFLICT_REPLACE)
        } catch (e: Exception) {
        }
    }

    /**
     * Batch form of upsertChannelPost; the loop runs in one transaction and errors are swallowed.
     */
    fun upsertChannelPosts(posts: List<ChannelPost>) {
        if (posts.isEmpty()) return
        try {
            val w = writableDatabase
            w.beginTransaction()
            try {
                for (p in posts) {
                    if (p.id.isEmpty() || p.channelId.isEmpty()) continue
                    val cv = ContentValues().apply {
                        put("post_id", p.id)
                        put("channel_id", p.channelId)
                        put("timestamp_ms", tsToMs(p.timestamp))
                        put("payload_json", channelPostToJson(p).toString())
                    }
                    w.insertWithOnConflict(TABLE_CHANNEL_POSTS, null, cv, SQLiteDatabase.CONFLICT_REPLACE)
                }
                w.setTransactionSuccessful()
            } finally {
                w.endTransaction()
            }
        } catch (e: Exception) {
        }
    }

    fun getChannelPosts(channelId: String): List<ChannelPost> {
        // An empty channel id returns nothing without touching the database.
        if (channelId.isEmpty()) return emptyList()
        val out = mutableListOf<ChannelPost>()
        try {
            // The newest 60 posts of the channel, in time order.
            readableDatabase.rawQuery(
                "SELECT payload_json FROM (SELECT payload_json, timestamp_ms FROM $TABLE_CHANNEL_POSTS WHERE channel_id=? " +
                    "ORDER BY timestamp_ms DESC LIMIT 60) ORDER BY timestamp_ms ASC",
                arrayOf(channelId)
            ).use { c ->
                while (c.moveToNext()) {
                    try {
                        // A row whose payload fails to parse is skipped and the rest are still
                        // returned.
                        out.add(jsonToChannelPost(JSONObject(c.getString(0))))
                    } catch (e: Exception) {
                    }
                }
            }
        } catch (e: Exception) {
        }
        // On a query error this returns whatever was parsed before the failure, unlike getAllKv,
        // which returns an empty list.
        return out
    }

    // ==========================================
    // InstaPosts
    // ==========================================

    fun upsertInstaPost(post: InstaPost) {
        // sort_ts is the post time, so getAllInstaPosts lists the newest posts first.
        if (post.id.isEmpty()) return
        val json = instaPostToJson(post).toString()
        upsertKv(TYPE_INSTA_POST, post.id, json, tsToMs(post.timestamp))
    }

    /**
     * Batch form of upsertInstaPost in one transaction; errors roll the batch back and are
     * swallowed.
     */
    fun upsertInstaPosts(posts: List<InstaPost>) {
        if (posts.isEmpty()) return
        try {
            val w = writableDatabase
            w.beginTransaction()
            try {
                for (p in posts) {
                    if (p.id.isEmpty()) continue
                    val cv = ContentValues().apply {
                        put("entity_type", TYPE_INSTA_POST)
                        put("entity_id", p.id)
                        put("payload_json", instaPostToJson(p).toString())
                        put("sort_ts", tsToMs(p.timestamp))
                    }
                    w.insertWithOnConflict(TABLE_KV, null, cv, SQLiteDatabase.CONFLICT_REPLACE)
                }
                w.setTransactionSuccessful()
            } finally {
                w.endTransaction()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Returns at most 40 posts, newest first, dropping rows that fail to parse.
     */
    fun getAllInstaPosts(): List<InstaPost> {
        return getAllKv(TYPE_INSTA_POST, 40).mapNotNull { json ->
            try {
                jsonToInstaPost(JSONObject(json))
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Removes one cached post by id; an empty id is ignored by deleteKv.
     */
    fun deleteInstaPost(postId: String) = deleteKv(TYPE_INSTA_POST, postId)

    // ==========================================
    // App Config
    // ==========================================

    fun saveAppConfig(config: AppGlobalConfig) {
        // The config is serialized here rather than by a shared codec, so a new AppGlobalConfig
        // field has to be added both here and in getAppConfig to survive a round trip.
        val json = JSONObject().apply {
            put("id", config.id)
            put("appName", config.appName)
            put("appLogoUrl", config.appLogoUrl)
            put("appTagline", config.appTagline)
            put("supportWelcomeMessage", config.supportWelcomeMessage)
            put("supportEmail", config.supportEmail)
            put("isMaintenanceMode", config.isMaintenanceMode)
            put("maintenanceMessage", config.maintenanceMessage)
            put("isCallsEnabled", config.isCallsEnabled)
            put("isInstaModeEnabled", config.isInstaModeEnabled)
            put("isFeedPostsEnabled", config.isFeedPostsEnabled)
            put("isReelsEnabled", config.isReelsEnabled)
            put("isFeedStoriesEnabled", config.isFeedStoriesEnabled)
            put("isWebAccessEnabled", config.isWebAccessEnabled)
            put("isStudyHubEnabled", config.isStudyHubEnabled)
            put("announcementBanner", config.announcementBanner)
            put("isAnnouncementActive", config.isAnnouncementActive)
            put("latestVersionCode", config.latestVersionCode)
            put("latestVersionName", config.latestVersionName)
            put("updateChangelog", config.updateChangelog)
            put("apkDownloadUrl", config.apkDownloadUrl)
            put("apkSizeMb", config.apkSizeMb)
            put("isForceUpdate", config.isForceUpdate)
            put("relayServerUrl", config.relayServerUrl)
            put("activeBubbleEffect", config.activeBubbleEffect)
            put("officialWebDomain", config.officialWebDomain)
            put("inviteMessage", config.inviteMessage)
            put("inviteBannerUrl", config.inviteBannerUrl)
            put("updatedAtMs", tsToMs(config.updatedAt))
        }
        // The id is fixed, so there is only one config row, and each save replaces the last
        // whatever config.id holds.
        upsertKv(TYPE_CONFIG, "global_config", json.toString(), tsToMs(config.updatedAt))
    }

    /**
     * Each field falls back to a default when its key is missing, so a payload saved before a
     * field existed still loads; only a payload that is not valid JSON yields null. A missing or
     * non-positive updatedAtMs reads back as the current time.
     */
    fun getAppConfig(): AppGlobalConfig? {
        val json = getKv(TYPE_CONFIG, "global_config") ?: return null
        return try {
            val j = JSONObject(json)
            AppGlobalConfig(
                id = j.optString("id", "global_config"),
                appName = j.optString("appName", "Dorvefen"),
                appLogoUrl = j.optString("appLogoUrl", ""),
                appTagline = j.optString("appTagline", "Simple. Secure. Reliable Messaging."),
                supportWelcomeMessage = j.optString("supportWelcomeMessage", "Welcome to Dorvefen 24/7 Official Support! How can we help you today?"),
                supportEmail = j.optString("supportEmail", "support@app.example"),
                isMaintenanceMode = j.optBoolean("isMaintenanceMode", false),
                maintenanceMessage = j.optString("maintenanceMessage", ""),
                isCallsEnabled = j.optBoolean("isCallsEnabled", true),
                isInstaModeEnabled = j.optBoolean("isInstaModeEnabled", true),
                isFeedPostsEnabled = j.optBoolean("isFeedPostsEnabled", true),
                isReelsEnabled = j.optBoolean("isReelsEnabled", true),
                isFeedStoriesEnabled = j.optBoolean("isFeedStoriesEnabled", true),
                isWebAccessEnabled = j.optBoolean("isWebAccessEnabled", true),
                isStudyHubEnabled = j.optBoolean("isStudyHubEnabled", true),
                announcementBanner = j.optString("announcementBanner", ""),
                isAnnouncementActive = j.optBoolean("isAnnouncementActive", false),
                latestVersionCode = j.optInt("latestVersionCode", 1),
                latestVersionName = j.optString("latestVersionName", "1.0"),
                updateChangelog = j.optString("updateChangelog", ""),
                apkDownloadUrl = j.optString("apkDownloadUrl", ""),
                apkSizeMb = j.optString("apkSizeMb", "24 MB"),
                isForceUpdate = j.optBoolean("isForceUpdate", false),
                relayServerUrl = j.optString("relayServerUrl", ""),
                activeBubbleEffect = j.optString("activeBubbleEffect", "NONE").ifBlank { "NONE" },
                officialWebDomain = j.optString("officialWebDomain", "https://web.example").ifBlank { "https://web.example" },
                inviteMessage = j.optString("inviteMessage", "Join me on Pookie Chat! Fast messaging, HD voice & video calls, Pookie Feed & your own 360° Pookie Card."),
                inviteBannerUrl = j.optString("inviteBannerUrl", ""),
                updatedAt = msToTs(j.optLong("updatedAtMs", System.currentTimeMillis()))
            )
        } catch (e: Exception) {
            null
        }
    }

    // ==========================================
    // Custom sticker library (cached offline)
    // ==========================================

    fun saveCustomSticker(sticker: CustomSticker) {
        // Stickers without an id are not stored, matching the takeIf filter in getCustomStickers.
        if (sticker.id.isEmpty()) return
        val json = JSONObject().apply {
            put("id", sticker.id)
            put("creatorId", sticker.creatorId)
            put("name", sticker.name)
            put("emoji", sticker.emoji)
            put("isVideo", sticker.isVideo)
            put("previewBase64", sticker.previewBase64)
            put("framesJson", sticker.framesJson)
            put("createdAtMs", sticker.createdAtMs)
        }.toString()
        // sort_ts is the creation time, so getCustomStickers lists the newest stickers first.
        upsertKv(TYPE_CUSTOM_STICKER, sticker.id, json, sticker.createdAtMs)
    }

    fun getCustomStickers(): List<CustomSticker> {
        // Reads at most 80 stickers, newest first; rows that fail to parse are dropped.
        return getAllKv(TYPE_CUSTOM_STICKER, 80).mapNotNull { json ->
            try {
                val j = JSONObject(json)
                // Missing fields take defaults, and a sticker whose id reads back empty is dropped
                // by the takeIf below.
                CustomSticker(
                    id = j.optString("id", ""),
                    creatorId = j.optString("creatorId", ""),
                    name = j.optString("name", "Sticker"),
                    emoji = j.optString("emoji", ""),
                    isVideo = j.optBoolean("isVideo", false),
                    previewBase64 = j.optString("previewBase64", ""),
                    framesJson = j.optString("framesJson", ""),
                    createdAtMs = j.optLong("createdAtMs", System.currentTimeMillis())
                ).takeIf { it.id.isNotEmpty() }
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Removes one cached sticker; an empty id does nothing.
     */
    fun deleteCustomSticker(stickerId: String) {
        if (stickerId.isEmpty()) return
        deleteKv(TYPE_CUSTOM_STICKER, stickerId)
    }

    // ==========================================
    // Communities
    // ==========================================

    fun upsertCommunity(community: Community) {
        // sort_ts is createdAtMs, so getAllCommunities lists the newest communities first.
        if (community.id.isEmpty()) return
        val json = communityToJson(community).toString()
        upsertKv(TYPE_COMMUNITY, community.id, json, community.createdAtMs)
    }

    /**
     * Batch form of upsertCommunity in one transaction; errors roll the batch back and are
     * swallowed.
     */
    fun upsertCommunities(communities: List<Community>) {
        if (communities.isEmpty()) return
        try {
            val w = writableDatabase
            w.beginTransaction()
            try {
                for (c in communities) {
                    if (c.id.isEmpty()) continue
                    val cv = ContentValues().apply {
                        put("entity_type", TYPE_COMMUNITY)
                        put("entity_id", c.id)
                        put("payload_json", communityToJson(c).toString())
                        put("sort_ts", c.createdAtMs)
                    }
                    w.insertWithOnConflict(TABLE_KV, null, cv, SQLiteDatabase.CONFLICT_REPLACE)
                }
                w.setTransactionSuccessful()
            } finally {
                w.endTransaction()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Returns null when no row exists or the payload fails to parse.
     */
    fun getCommunity(communityId: String): Community? {
        val json = getKv(TYPE_COMMUNITY, communityId) ?: return null
        return try {
            jsonToCommunity(JSONObject(json))
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Reads at most 120 communities and then keeps those where memberUid is a member or an admin,
     * so admins not listed as members still match.
     */
    fun getAllCommunities(memberUid: String = ""): List<Community> {
        return getAllKv(TYPE_COMMUNITY, 120).mapNotNull { json ->
            try {
                jsonToCommunity(JSONObject(json))
            } catch (e: Exception) {
                null
            }
        }.filter { c ->
            memberUid.isEmpty() || c.memberIds.contains(memberUid) || c.adminIds.contains(memberUid)
        }
    }

    /**
     * Removes only the community row; its linked chats stay cached.
     */
    fun deleteCommunity(communityId: String) {
        if (communityId.isEmpty()) return
        deleteKv(TYPE_COMMUNITY, communityId)
    }

    // ==========================================
    // Pending (offline-first) operations queue
    // ==========================================

    fun enqueuePendingOp(opType: String, targetId: String, payloadJson: JSONObject) {
        // The delete of an older duplicate and the insert of the new op share one transaction, so
        // the queue never holds both or neither.
        try {
            val w = writableDatabase
            w.beginTransaction()
            try {
                // Remove prior duplicate op of same type+target (collapse intent)
                if (targetId.isNotEmpty()) {
                    // Collapsing applies only with a non-empty targetId; with an empty one every
                    // call adds a new row.
                    w.delete(
                        TABLE_PENDING_OPS, "op_type=? AND target_id=?",
                        arrayOf(opType, targetId)
                    )
                }
                val cv = ContentValues().apply {
                    put("op_type", opType)
                    put("target_id", targetId)
                    put("payload_json", payloadJson.toString())
                    put("created_at_ms", System.currentTimeMillis())
                    put("attempts", 0)
                }
                // A collapsed op gets a new, higher op_id, so it moves to the back of the queue
                // and its attempts restart at 0.
                w.insert(TABLE_PENDING_OPS, null, cv)
                w.setTransactionSuccessful()
            } finally {
                w.endTransaction()
            }
        } catch (e: Exception) {
            Log.w(TAG, "enqueuePendingOp error: ${e.message}")
        }
    }

    /**
     * Returns up to limit ops, oldest first, without removing them; the caller has to call
     * removePendingOp after each success. On a query error the ops read so far are returned.
     */
    fun getPendingOps(limit: Int = 50): List<PendingSyncOp> {
        val out = mutableListOf<PendingSyncOp>()
        try {
            readableDatabase.rawQuery(
                "SELECT op_id, op_type, target_id, payload_json, created_at_ms, attempts " +
                        "FROM $TABLE_PENDING_OPS ORDER BY op_id ASC LIMIT ?",
                arrayOf(limit.toString())
            ).use { c ->
                while (c.moveToNext()) {
                    // Column values are passed positionally in the order of the SELECT list.
                    out.add(
                        PendingSyncOp(
                            c.getLong(0),
                            c.getString(1),
                            c.getString(2),
                            c.getString(3),
                            c.getLong(4),
                            c.getInt(5)
                        )
                    )
                }
            }
        } catch (e: Exception) {
        }
        return out
    }

    /**
     * Deletes the op by id; an unknown id matches no row and nothing happens.
     */
    fun removePendingOp(opId: Long) {
        try {
            writableDatabase.delete(TABLE_PENDING_OPS, "op_id=?", arrayOf(opId.toString()))
        } catch (e: Exception) {
        }
    }

    /**
     * The increment runs inside SQL, so no value is read and written back from Kotlin; an unknown
     * op_id changes nothing.
     */
    fun incrementPendingOpAttempt(opId: Long) {
        try {
            writableDatabase.execSQL(
                "UPDATE $TABLE_PENDING_OPS SET attempts = attempts + 1 WHERE op_id=?",
                arrayOf(opId)
            )
        } catch (e: Exception) {
        }
    }

    // ==========================================
    // Time helpers
    // ==========================================

    private fun tsToMs(ts: Timestamp?): Long {
        // A null timestamp is treated as now, which is why objects without a time sort as newest.
        if (ts == null) return System.currentTimeMillis()
        // Nanoseconds are cut to whole milliseconds; for example 1700 seconds and 250000000
        // nanoseconds give 1700250 ms.
        return ts.seconds * 1000L + (ts.nanoseconds / 1_000_000L)
    }

    private fun msToTs(ms: Long): Timestamp {
        // Zero or negative milliseconds mean no stored time, and the current time is returned.
        if (ms <= 0L) return Timestamp.now()
        val seconds = ms / 1000L
        // The remainder is within 0 to 999 ms here because negatives returned above; for example
        // 1234 ms gives 1 second and 234000000 nanoseconds.
        val nanos = ((ms % 1000L) * 1_000_000L).toInt().coerceIn(0, 999_999_999)
        return Timestamp(seconds, nanos)
    }

    /**
     * Like msToTs but returns Timestamp(0,0) when ms<=0 (epoch zero) instead of now().
     */
    private fun msToTsOrEpoch(ms: Long): Timestamp {
        // jsonToUser reads lastSeen through this, so a user with no stored lastSeen appears as
        // seen at epoch zero instead of now.
        if (ms <= 0L) return Timestamp(0L, 0)
        val seconds = ms / 1000L
        val nanos = ((ms % 1000L) * 1_000_000L).toInt().coerceIn(0, 999_999_999)
        return Timestamp(seconds, nanos)
    }

    // ==========================================
    // JSON codecs
    // ==========================================

    private fun listToJson(list: List<String>): JSONArray {
        // Entries are kept in order, including empty strings, which jsonToList drops on the way
        // back.
        val arr = JSONArray()
        list.forEach { arr.put(it) }
        return arr
    }

    /**
     * A missing array gives an empty list, and entries that read as empty strings are dropped, so
     * ["a", ""] reads back as ["a"].
     */
    private fun jsonToList(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            out.add(arr.optString(i, ""))
        }
        return out.filter { it.isNotEmpty() }
    }

    private fun stringMapToJson(map: Map<String, String>): JSONObject {
        val obj = JSONObject()
        // Values are stored as JSON strings; a key put twice keeps the last value.
        map.forEach { (k, v) -> obj.put(k, v) }
        return obj
    }

    private fun jsonToStringMap(obj: JSONObject?): Map<String, String> {
        if (obj == null) return emptyMap()
        val out = mutableMapOf<String, String>()
        // Every value is read as a string, so a number stored under a key comes back as its text
        // form.
        obj.keys().forEach { key -> out[key] = obj.optString(key, "") }
        return out
    }

    private fun longMapToJson(map: Map<String, Long>): JSONObject {
        val obj = JSONObject()
        map.forEach { (k, v) -> obj.put(k, v) }
        return obj
    }

    /**
     * Values that cannot be read as numbers become 0.
     */
    private fun jsonToLongMap(obj: JSONObject?): Map<String, Long> {
        if (obj == null) return emptyMap()
        val out = mutableMapOf<String, Long>()
        obj.keys().forEach { key -> out[key] = obj.optLong(key, 0L) }
        return out
    }

    // ---- User ----
    fun userToJson(u: UserProfile): JSONObject {
        // Stores lists and maps as nested JSON and every time as epoch milliseconds, the forms
        // jsonToUser expects.
        return JSONObject().apply {
            put("id", u.id)
            put("username", u.username)
            put("displayName", u.displayName)
            put("phoneNumber", u.phoneNumber)
            put("email", u.email)
            put("canonicalEmail", u.canonicalEmail)
            put("age", u.age)
            put("dob", u.dob)
            put("gender", u.gender)
            put("pookieCardType", u.pookieCardType)
            put("photoUrl", u.photoUrl)
            put("fcmToken", u.fcmToken)
            put("status", u.status)
            put("about", u.about)
            put("isOnline", u.isOnline)
            put("usernameLocked", u.usernameLocked)
            put("isAdmin", u.isAdmin)
            put("isVerified", u.isVerified)
            put("isBanned", u.isBanned)
            put("twoStepPin", u.twoStepPin)
            put("twoStepEnabled", u.twoStepEnabled)
            put("securityNotifications", u.securityNotifications)
            put("readReceiptsEnabled", u.readReceiptsEnabled)
            put("privacyLastSeen", u.privacyLastSeen)
            put("privacyLastSeenExcept", listToJson(u.privacyLastSeenExcept))
            put("privacyProfilePhoto", u.privacyProfilePhoto)
            put("privacyProfilePhotoExcept", listToJson(u.privacyProfilePhotoExcept))
            put("privacyAbout", u.privacyAbout)
            put("privacyAboutExcept", listToJson(u.privacyAboutExcept))
            put("privacyStatus", u.privacyStatus)
            put("privacyGroups", u.privacyGroups)
            put("blockedUsers", listToJson(u.blockedUsers))
            put("blockedByUsers", listToJson(u.blockedByUsers))
            put("blockedTimestamps", longMapToJson(u.blockedTimestamps))
            put("disappearingDefaultTimer", u.disappearingDefaultTimer)
            put("appLockEnabled", u.appLockEnabled)
            put("appTheme", u.appTheme)
            put("chatWallpaper", u.chatWallpaper)
            put("appLanguage", u.appLanguage)
            // A null backup time is stored as 0, which jsonToUser turns back into null.
            put("lastBackupTimeMs", u.lastBackupTime?.let { tsToMs(it) } ?: 0L)
            // A null lastSeen would be stored as the current time by tsToMs.
            put("lastSeenMs", tsToMs(u.lastSeen))
            put("createdAtMs", tsToMs(u.createdAt))
            put("activePhoneDeviceId", u.activePhoneDeviceId)
            put("activePhoneDeviceName", u.activePhoneDeviceName)
            put("activePhoneSessionToken", u.activePhoneSessionToken)
            put("activePhoneUpdatedAtMs", u.activePhoneUpdatedAtMs)
            put("activeDesktopSessionId", u.activeDesktopSessionId)
            put("activeDesktopName", u.activeDesktopName)
            put("activeDesktopUpdatedAtMs", u.activeDesktopUpdatedAtMs)
            put("verifiedGiftPending", u.verifiedGiftPending)
            put("verifiedGiftGrantedAtMs", u.verifiedGiftGrantedAtMs)
            put("followers", listToJson(u.followers))
            put("following", listToJson(u.following))
            put("isFeedBlocked", u.isFeedBlocked)
            put("feedBio", u.feedBio)
            put("latitude", u.latitude)
            put("longitude", u.longitude)
            put("locationAddress", u.locationAddress)
            put("locationUpdatedAtMs", u.locationUpdatedAtMs)
            put("isMapLocationShared", u.isMapLocationShared)
        }
    }

    /**
     * Missing keys fall back to defaults, so payloads written before a field existed still produce
     * a UserProfile.
     */
    fun jsonToUser(j: JSONObject): UserProfile {
        // 0 means no backup, and lastBackupTime stays null.
        val lastBackupMs = j.optLong("lastBackupTimeMs", 0L)
        // lastSeen reads as epoch zero when missing, createdAt as now, and latitude or longitude
        // that read as NaN become 0.0.
        return UserProfile(
            id = j.optString("id", ""),
            username = j.optString("username", ""),
            usernameLocked = j.optBoolean("usernameLocked", false),
            displayName = j.optString("displayName", ""),
            phoneNumber = j.optString("phoneNumber", ""),
            email = j.optString("email", ""),
            canonicalEmail = j.optString("canonicalEmail", ""),
            age = j.optInt("age", 0),
            dob = j.optString("dob", ""),
            gender = j.optString("gender", ""),
            pookieCardType = j.optString("pookieCardType", "GOLDEN").ifBlank { "GOLDEN" },
            photoUrl = j.optString("photoUrl", ""),
            fcmToken = j.optString("fcmToken", ""),
            status = j.optString("status", "Online"),
            about = j.optString("about", "Hey there! I am using Pookie Chat."),
            isOnline = j.optBoolean("isOnline", false),
            isAdmin = j.optBoolean("isAdmin", false),
            isVerified = j.optBoolean("isVerified", false),
            isBanned = j.optBoolean("isBanned", false),
            twoStepPin = j.optString("twoStepPin", ""),
            twoStepEnabled = j.optBoolean("twoStepEnabled", false),
            securityNotifications = j.optBoolean("securityNotifications", true),
            readReceiptsEnabled = j.optBoolean("readReceiptsEnabled", true),
            privacyLastSeen = j.optString("privacyLastSeen", "Everyone"),
            privacyLastSeenExcept = jsonToList(j.optJSONArray("privacyLastSeenExcept")),
            privacyProfilePhoto = j.optString("privacyProfilePhoto", "Everyone"),
            privacyProfilePhotoExcept = jsonToList(j.optJSONArray("privacyProfilePhotoExcept")),
            privacyAbout = j.optString("privacyAbout", "Everyone"),
            privacyAboutExcept = jsonToList(j.optJSONArray("privacyAboutExcept")),
            privacyStatus = j.optString("privacyStatus", "My contacts"),
            privacyGroups = j.optString("privacyGroups", "Everyone"),
            blockedUsers = jsonToList(j.optJSONArray("blockedUsers")),
            blockedByUsers = jsonToList(j.optJSONArray("blockedByUsers")),
            blockedTimestamps = jsonToLongMap(j.optJSONObject("blockedTimestamps")),
            disappearingDefaultTimer = j.optString("disappearingDefaultTimer", "Off"),
            appLockEnabled = j.optBoolean("appLockEnabled", false),
            appTheme = j.optString("appTheme", "System default"),
            chatWallpaper = j.optString("chatWallpaper", ""),
            appLanguage = j.optString("appLanguage", "English"),
            lastBackupTime = if (lastBackupMs > 0L) msToTs(lastBackupMs) else null,
            lastSeen = msToTsOrEpoch(j.optLong("lastSeenMs", 0L)),
            createdAt = msToTs(j.optLong("createdAtMs", System.currentTimeMillis())),
            activePhoneDeviceId = j.optString("activePhoneDeviceId", ""),
            activePhoneDeviceName = j.optString("activePhoneDeviceName", ""),
            activePhoneSessionToken = j.optString("activePhoneSessionToken", ""),
            activePhoneUpdatedAtMs = j.optLong("activePhoneUpdatedAtMs", 0L),
            activeDesktopSessionId = j.optString("activeDesktopSessionId", ""),
            activeDesktopName = j.optString("activeDesktopName", ""),
            activeDesktopUpdatedAtMs = j.optLong("activeDesktopUpdatedAtMs", 0L),
            verifiedGiftPending = j.optBoolean("verifiedGiftPending", false),
            verifiedGiftGrantedAtMs = j.optLong("verifiedGiftGrantedAtMs", 0L),
            followers = jsonToList(j.optJSONArray("followers")),
            following = jsonToList(j.optJSONArray("following")),
            isFeedBlocked = j.optBoolean("isFeedBlocked", false),
            feedBio = j.optString("feedBio", ""),
            latitude = j.optDouble("latitude", 0.0).takeIf { !it.isNaN() } ?: 0.0,
            longitude = j.optDouble("longitude", 0.0).takeIf { !it.isNaN() } ?: 0.0,
            locationAddress = j.optString("locationAddress", ""),
            locationUpdatedAtMs = j.optLong("locationUpdatedAtMs", 0L),
            isMapLocationShared = j.optBoolean("isMapLocationShared", true)
        )
    }

    // ---- Chat ----
    fun chatToJson(c: Chat): JSONObject {
        // Key names here must match those read in jsonToChat; times are stored as epoch
        // milliseconds.
        return JSONObject().apply {
            put("id", c.id)
            put("chatId", c.chatId)
            put("participantIds", listToJson(c.participantIds))
            put("participantNames", stringMapToJson(c.participantNames))
            put("participantPhones", stringMapToJson(c.participantPhones))
            put("participantPhotos", stringMapToJson(c.participantPhotos))
            put("lastMessage", c.lastMessage)
            put("lastMessageType", c.lastMessageType)
            put("lastMessageSenderId", c.lastMessageSenderId)
            put("lastMessageStatus", c.lastMessageStatus)
            // This value also becomes the row's sort_ts, which drives the order of getAllChats.
            put("lastMessageTimestampMs", tsToMs(c.lastMessageTimestamp))
            put("unreadCounts", longMapToJson(c.unreadCounts))
            put("typingUsers", listToJson(c.typingUsers))
            put("typingTimestamps", longMapToJson(c.typingTimestamps))
            put("isGroup", c.isGroup)
            put("groupName", c.groupName)
            put("groupPhotoUrl", c.groupPhotoUrl)
            put("isStudySquad", c.isStudySquad)
            put("studyGoal", c.studyGoal)
            put("groupAdminIds", listToJson(c.groupAdminIds))
            put("pinnedMessageId", c.pinnedMessageId)
            put("pinnedMessageText", c.pinnedMessageText)
            put("isArchived", c.isArchived)
            put("isLocked", c.isLocked)
            put("isMuted", c.isMuted)
            put("pinnedBy", listToJson(c.pinnedBy))
            put("favoriteBy", listToJson(c.favoriteBy))
            put("archivedBy", listToJson(c.archivedBy))
            put("mutedBy", listToJson(c.mutedBy))
            put("clearedAtMs", longMapToJson(c.clearedAtMs))
            put("isSupportChat", c.isSupportChat)
            put("isOfficialBroadcast", c.isOfficialBroadcast)
            put("isVerified", c.isVerified)
            put("wallpaperColor", c.wallpaperColor)
            put("wallpaperImage", c.wallpaperImage)
            put("disappearingTimer", c.disappearingTimer)
            put("onlyAdminsCanMessage", c.onlyAdminsCanMessage)
            put("onlyAdminsCanEditInfo", c.onlyAdminsCanEditInfo)
            put("mutedMemberIds", listToJson(c.mutedMemberIds))
            put("groupDescription", c.groupDescription)
            put("memberTags", stringMapToJson(c.memberTags))
            put("inviteCode", c.inviteCode)
            put("pendingJoinRequests", listToJson(c.pendingJoinRequests))
            put("pendingJoinRequestNames", stringMapToJson(c.pendingJoinRequestNames))
            put("requireAdminApproval", c.requireAdminApproval)
            put("communityId", c.communityId)
            put("isCommunityAnnouncement", c.isCommunityAnnouncement)
            put("updatedAtMs", tsToMs(c.updatedAt))
        }
    }

    /**
     * Rebuilds a Chat and recomputes isGroup from the id prefixes and flags rather than trusting
     * the stored isGroup alone.
     */
    fun jsonToChat(j: JSONObject): Chat {
        val rawId = j.optString("id", "")
        // A payload without chatId reuses id, the same fallback upsertChat applies in the other
        // direction.
        val rawChatId = j.optString("chatId", "").ifEmpty { rawId }
        val isSupport = j.optBoolean("isSupportChat", false)
        val isBroadcast = j.optBoolean("isOfficialBroadcast", false)
        val isStudySquad = j.optBoolean("isStudySquad", false)
        val adminIds = jsonToList(j.optJSONArray("groupAdminIds"))
        // A "direct_" prefix on either id, a support chat or an official broadcast forces a
        // one-to-one chat whatever else the payload says.
        val forceDirect = rawId.startsWith("direct_") ||
            rawChatId.startsWith("direct_") ||
            isSupport ||
            isBroadcast
        // Otherwise the chat is a group when either id starts with "group_", the stored flag is
        // set, it is a study squad or it has admins; for example id "direct_1" with isGroup true
        // reads back as not a group.
        val normalizedIsGroup = if (forceDirect) {
            false
        } else {
            rawId.startsWith("group_") ||
                rawChatId.startsWith("group_") ||
                j.optBoolean("isGroup", false) ||
                isStudySquad ||
                adminIds.isNotEmpty()
        }
        // Names, phones and photos are read as string maps and counters as long maps, matching
        // chatToJson.
        return Chat(
            id = rawId,
            chatId = rawChatId,
            participantIds = jsonToList(j.optJSONArray("participantIds")),
            participantNames = jsonToStringMap(j.optJSONObject("participantNames")),
            participantPhones = jsonToStringMap(j.optJSONObject("participantPhones")),
            participantPhotos = jsonToStringMap(j.optJSONObject("participantPhotos")),
            lastMessage = j.optString("lastMessage", ""),
            lastMessageType = j.optString("lastMessageType", "text"),
            lastMessageSenderId = j.optString("lastMessageSenderId", ""),
            lastMessageStatus = j.optString("lastMessageStatus", "sent"),
            lastMessageTimestamp = msToTs(j.optLong("lastMessageTimestampMs", System.currentTimeMillis())),
            unreadCounts = jsonToLongMap(j.optJSONObject("unreadCounts")),
            typingUsers = jsonToList(j.optJSONArray("typingUsers")),
            typingTimestamps = jsonToLongMap(j.optJSONObject("typingTimestamps")),
            isGroup = normalizedIsGroup,
            groupName = j.optString("groupName", ""),
            groupPhotoUrl = j.optString("groupPhotoUrl", ""),
            isStudySquad = isStudySquad,
            studyGoal = j.optString("studyGoal", ""),
            groupAdminIds = adminIds,
            pinnedMessageId = j.optString("pinnedMessageId", ""),
            pinnedMessageText = j.optString("pinnedMessageText", ""),
            isArchived = j.optBoolean("isArchived", false),
            isLocked = j.optBoolean("isLocked", false),
            isMuted = j.optBoolean("isMuted", false),
            pinnedBy = jsonToList(j.optJSONArray("pinnedBy")),
            favoriteBy = jsonToList(j.optJSONArray("favoriteBy")),
            archivedBy = jsonToList(j.optJSONArray("archivedBy")),
            mutedBy = jsonToList(j.optJSONArray("mutedBy")),
            clearedAtMs = jsonToLongMap(j.optJSONObject("clearedAtMs")),
            isSupportChat = isSupport,
            isOfficialBroadcast = isBroadcast,
            isVerified = j.optBoolean("isVerified", false),
            wallpaperColor = j.optString("wallpaperColor", ""),
            wallpaperImage = j.optString("wallpaperImage", ""),
            disappearingTimer = j.optString("disappearingTimer", "Off"),
            onlyAdminsCanMessage = j.optBoolean("onlyAdminsCanMessage", false),
            onlyAdminsCanEditInfo = j.optBoolean("onlyAdminsCanEditInfo", false),
            mutedMemberIds = jsonToList(j.optJSONArray("mutedMemberIds")),
            groupDescription = j.optString("groupDescription", ""),
            memberTags = jsonToStringMap(j.optJSONObject("memberTags")),
            inviteCode = j.optString("inviteCode", ""),
            pendingJoinRequests = jsonToList(j.optJSONArray("pendingJoinRequests")),
            pendingJoinRequestNames = jsonToStringMap(j.optJSONObject("pendingJoinRequestNames")),
            requireAdminApproval = j.optBoolean("requireAdminApproval", false),
            communityId = j.optString("communityId", ""),
            isCommunityAnnouncement = j.optBoolean("isCommunityAnnouncement", false),
            updatedAt = msToTs(j.optLong("updatedAtMs", System.currentTimeMillis()))
        )
    }

    // ---- Message ----
    fun messageToJson(m: Message): JSONObject {
        // Key names must match jsonToMessage; every time field is written as epoch milliseconds.
        return JSONObject().apply {
            put("id", m.id)
            put("chatId", m.chatId)
            put("senderId", m.senderId)
            put("senderName", m.senderName)
            put("senderPhoto", m.senderPhoto)
            put("senderUsername", m.senderUsername)
            put("text", m.text)
            put("mediaUrl", m.mediaUrl)
            put("mediaType", m.mediaType)
            put("documentName", m.documentName)
            put("documentSize", m.documentSize)
            put("documentType", m.documentType)
            put("durationSeconds", m.durationSeconds)
            put("reactions", stringMapToJson(m.reactions))
            put("replyToId", m.replyToId)
            put("replyToText", m.replyToText)
            put("replyToSender", m.replyToSender)
            put("isPinned", m.isPinned)
            put("isDeleted", m.isDeleted)
            put("timestampMs", tsToMs(m.timestamp))
            // A null deliveredAt or readAt is stored as 0, and jsonToMessage turns 0 back into
            // null.
            put("deliveredAtMs", m.deliveredAt?.let { tsToMs(it) } ?: 0L)
            put("readAtMs", m.readAt?.let { tsToMs(it) } ?: 0L)
            put("deliveredTo", listToJson(m.deliveredTo))
            put("deliveredTimestamps", longMapToJson(m.deliveredTimestamps))
            put("readBy", listToJson(m.readBy))
            put("readTimestamps", longMapToJson(m.readTimestamps))
            put("stickerId", m.stickerId)
            put("stickerIsVideo", m.stickerIsVideo)
            put("stickerFramesJson", m.stickerFramesJson)
            put("pookieCardJson", m.pookieCardJson)
            put("expiresAtMs", m.expiresAtMs)
            put("isEdited", m.isEdited)
            put("starredBy", listToJson(m.starredBy))
            put("pollQuestion", m.pollQuestion)
            put("pollOptions", listToJson(m.pollOptions))
            put("pollVotes", stringMapToJson(m.pollVotes))
            put("pollAllowMultiple", m.pollAllowMultiple)
            put("deletedFor", listToJson(m.deletedFor))
            put("latitude", m.latitude)
            put("longitude", m.longitude)
            put("locationAddress", m.locationAddress)
            put("status", m.status)
        }
    }

    /**
     * Missing keys take defaults, so older payloads still load; a missing status reads as "sent".
     */
    fun jsonToMessage(j: JSONObject): Message {
        // 0 means the time was never recorded.
        val deliveredMs = j.optLong("deliveredAtMs", 0L)
        val readMs = j.optLong("readAtMs", 0L)
        // NaN coordinates become 0.0, and a missing timestamp becomes the current time.
        return Message(
            id = j.optString("id", ""),
            chatId = j.optString("chatId", ""),
            senderId = j.optString("senderId", ""),
            senderName = j.optString("senderName", ""),
            senderPhoto = j.optString("senderPhoto", ""),
            senderUsername = j.optString("senderUsername", ""),
            text = j.optString("text", ""),
            mediaUrl = j.optString("mediaUrl", ""),
            mediaType = j.optString("mediaType", "text"),
            documentName = j.optString("documentName", ""),
            documentSize = j.optString("documentSize", ""),
            documentType = j.optString("documentType", ""),
            durationSeconds = j.optInt("durationSeconds", 0),
            reactions = jsonToStringMap(j.optJSONObject("reactions")),
            replyToId = j.optString("replyToId", ""),
            replyToText = j.optString("replyToText", ""),
            replyToSender = j.optString("replyToSender", ""),
            isPinned = j.optBoolean("isPinned", false),
            isDeleted = j.optBoolean("isDeleted", false),
            timestamp = msToTs(j.optLong("timestampMs", System.currentTimeMillis())),
            deliveredAt = if (deliveredMs > 0L) msToTs(deliveredMs) else null,
            readAt = if (readMs > 0L) msToTs(readMs) else null,
            deliveredTo = jsonToList(j.optJSONArray("deliveredTo")),
            deliveredTimestamps = jsonToLongMap(j.optJSONObject("deliveredTimestamps")),
            readBy = jsonToList(j.optJSONArray("readBy")),
            readTimestamps = jsonToLongMap(j.optJSONObject("readTimestamps")),
            stickerId = j.optString("stickerId", ""),
            stickerIsVideo = j.optBoolean("stickerIsVideo", false),
            stickerFramesJson = j.optString("stickerFramesJson", ""),
            pookieCardJson = j.optString("pookieCardJson", ""),
            expiresAtMs = j.optLong("expiresAtMs", 0L),
            isEdited = j.optBoolean("isEdited", false),
            starredBy = jsonToList(j.optJSONArray("starredBy")),
            pollQuestion = j.optString("pollQuestion", ""),
            pollOptions = jsonToList(j.optJSONArray("pollOptions")),
            pollVotes = jsonToStringMap(j.optJSONObject("pollVotes")),
            pollAllowMultiple = j.optBoolean("pollAllowMultiple", false),
            deletedFor = jsonToList(j.optJSONArray("deletedFor")),
            latitude = j.optDouble("latitude", 0.0).takeIf { !it.isNaN() } ?: 0.0,
            longitude = j.optDouble("longitude", 0.0).takeIf { !it.isNaN() } ?: 0.0,
            locationAddress = j.optString("locationAddress", ""),
            status = j.optString("status", "sent")
        )
    }

    // ---- Call ----
    fun callToJson(c: CallSession): JSONObject {
        // createdAtMs is stored as its raw value, while timestamp goes through tsToMs.
        return JSONObject().apply {
            put("callId", c.callId)
            put("chatId", c.chatId)
            put("callerId", c.callerId)
            put("callerName", c.callerName)
            put("callerPhoto", c.callerPhoto)
            put("receiverId", c.receiverId)
            put("receiverName", c.receiverName)
            put("receiverPhoto", c.receiverPhoto)
            put("participantIds", listToJson(c.participantIds))
            put("callType", c.callType)
            put("status", c.status)
            put("durationSeconds", c.durationSeconds)
            put("ringAckedBy", listToJson(c.ringAckedBy))
            put("joinedIds", listToJson(c.joinedIds))
            put("excludedIds", listToJson(c.excludedIds))
            put("createdAtMs", c.createdAtMs)
            put("timestampMs", tsToMs(c.timestamp))
        }
    }

    /**
     * A missing status reads as "calling" and a missing type as "voice"; missing times become now.
     */
    fun jsonToCall(j: JSONObject): CallSession {
        return CallSession(
            callId = j.optString("callId", ""),
            chatId = j.optString("chatId", ""),
            callerId = j.optString("callerId", ""),
            callerName = j.optString("callerName", ""),
            callerPhoto = j.optString("callerPhoto", ""),
            receiverId = j.optString("receiverId", ""),
            receiverName = j.optString("receiverName", ""),
            receiverPhoto = j.optString("receiverPhoto", ""),
            participantIds = jsonToList(j.optJSONArray("participantIds")),
            callType = j.optString("callType", "voice"),
            status = j.optString("status", "calling"),
            durationSeconds = j.optInt("durationSeconds", 0),
            ringAckedBy = jsonToList(j.optJSONArray("ringAckedBy")),
            joinedIds = jsonToList(j.optJSONArray("joinedIds")),
            excludedIds = jsonToList(j.optJSONArray("excludedIds")),
            createdAtMs = j.optLong("createdAtMs", System.currentTimeMillis()),
            timestamp = msToTs(j.optLong("timestampMs", System.currentTimeMillis()))
        )
    }

    // ---- StatusStory ----
    fun statusToJson(s: StatusStory): JSONObject {
        // Key names must match jsonToStatus; the timestamp is stored in milliseconds.
        return JSONObject().apply {
            put("id", s.id)
            put("userId", s.userId)
            put("userName", s.userName)
            put("userPhone", s.userPhone)
            put("userPhotoUrl", s.userPhotoUrl)
            put("text", s.text)
            put("imageUrl", s.imageUrl)
            put("mediaType", s.mediaType)
            put("videoUri", s.videoUri)
            put("caption", s.caption)
            put("backgroundColor", s.backgroundColor)
            put("mentions", listToJson(s.mentions))
            put("mentionedUserIds", listToJson(s.mentionedUserIds))
            put("viewers", listToJson(s.viewers))
            put("viewerNames", stringMapToJson(s.viewerNames))
            put("reactions", stringMapToJson(s.reactions))
            put("likerNames", stringMapToJson(s.likerNames))
            put("likesCount", s.likesCount)
            put("isOfficial", s.isOfficial)
            put("timestampMs", tsToMs(s.timestamp))
        }
    }

    /**
     * A missing timestamp becomes now, so such a story passes the 24-hour filter in
     * getRecentStatuses.
     */
    fun jsonToStatus(j: JSONObject): StatusStory {
        return StatusStory(
            id = j.optString("id", ""),
            userId = j.optString("userId", ""),
            userName = j.optString("userName", ""),
            userPhone = j.optString("userPhone", ""),
            userPhotoUrl = j.optString("userPhotoUrl", ""),
            text = j.optString("text", ""),
            imageUrl = j.optString("imageUrl", ""),
            mediaType = j.optString("mediaType", "image"),
            videoUri = j.optString("videoUri", ""),
            caption = j.optString("caption", ""),
            backgroundColor = j.optString("backgroundColor", "#075E54"),
            mentions = jsonToList(j.optJSONArray("mentions")),
            mentionedUserIds = jsonToList(j.optJSONArray("mentionedUserIds")),
            viewers = jsonToList(j.optJSONArray("viewers")),
            viewerNames = jsonToStringMap(j.optJSONObject("viewerNames")),
            reactions = jsonToStringMap(j.optJSONObject("reactions")),
            likerNames = jsonToStringMap(j.optJSONObject("likerNames")),
            likesCount = j.optLong("likesCount", 0L),
            isOfficial = j.optBoolean("isOfficial", false),
            timestamp = msToTs(j.optLong("timestampMs", System.currentTimeMillis()))
        )
    }

    // ---- Channel ----
    private fun channelToJson(ch: Channel): JSONObject {
        // followersCount is also passed separately as the row's sort_ts.
        return JSONObject().apply {
            put("id", ch.id)
            put("name", ch.name)
            put("description", ch.description)
            put("iconUrl", ch.iconUrl)
            put("ownerId", ch.ownerId)
            put("ownerName", ch.ownerName)
            put("followersCount", ch.followersCount)
            put("followerIds", listToJson(ch.followerIds))
            put("isVerified", ch.isVerified)
            put("createdAtMs", tsToMs(ch.createdAt))
        }
    }

    /**
     * A missing isVerified reads as true, unlike the other codecs, where missing flags default to
     * false.
     */
    private fun jsonToChannel(j: JSONObject): Channel {
        return Channel(
            id = j.optString("id", ""),
            name = j.optString("name", ""),
            description = j.optString("description", ""),
            iconUrl = j.optString("iconUrl", ""),
            ownerId = j.optString("ownerId", ""),
            ownerName = j.optString("ownerName", ""),
            followersCount = j.optLong("followersCount", 0L),
            followerIds = jsonToList(j.optJSONArray("followerIds")),
            isVerified = j.optBoolean("isVerified", true),
            createdAt = msToTs(j.optLong("createdAtMs", System.currentTimeMillis()))
        )
    }

    // ---- ChannelPost ----
    private fun channelPostToJson(p: ChannelPost): JSONObject {
        // Post reactions are a long map, unlike message reactions, which are string maps.
        return JSONObject().apply {
            put("id", p.id)
            put("channelId", p.channelId)
            put("senderId", p.senderId)
            put("senderName", p.senderName)
            put("text", p.text)
            put("mediaUrl", p.mediaUrl)
            put("mediaType", p.mediaType)
            put("reactions", longMapToJson(p.reactions))
            put("timestampMs", tsToMs(p.timestamp))
        }
    }

    /**
     * Missing keys take defaults; a missing timestamp becomes the current time.
     */
    private fun jsonToChannelPost(j: JSONObject): ChannelPost {
        return ChannelPost(
            id = j.optString("id", ""),
            channelId = j.optString("channelId", ""),
            senderId = j.optString("senderId", ""),
            senderName = j.optString("senderName", ""),
            text = j.optString("text", ""),
            mediaUrl = j.optString("mediaUrl", ""),
            mediaType = j.optString("mediaType", "text"),
            reactions = jsonToLongMap(j.optJSONObject("reactions")),
            timestamp = msToTs(j.optLong("timestampMs", System.currentTimeMillis()))
        )
    }

    // ---- InstaPost ----
    private fun instaPostToJson(p: InstaPost): JSONObject {
        // aspectRatio is widened to Double for JSON and narrowed back to Float in jsonToInstaPost.
        return JSONObject().apply {
            put("id", p.id)
            put("userId", p.userId)
            put("userName", p.userName)
            put("userUsername", p.userUsername)
            put("userPhotoUrl", p.userPhotoUrl)
            put("isVerified", p.isVerified)
            put("postType", p.postType)
            put("aspectRatio", p.aspectRatio.toDouble())
            put("audioName", p.audioName)
            put("title", p.title)
            put("caption", p.caption)
            put("imageUrl", p.imageUrl)
            put("videoUrl", p.videoUrl)
            put("location", p.location)
            put("likes", listToJson(p.likes))
            put("viewedBy", listToJson(p.viewedBy))
            put("viewsCount", p.viewsCount)
            put("savedBy", listToJson(p.savedBy))
            put("sharesCount", p.sharesCount)
            put("commentsCount", p.commentsCount)
            put("tags", listToJson(p.tags))
            put("isFeatured", p.isFeatured)
            put("timestampMs", tsToMs(p.timestamp))
        }
    }

    /**
     * A blank postType reads as "post", and a missing aspect ratio as 1.0.
     */
    private fun jsonToInstaPost(j: JSONObject): InstaPost {
        return InstaPost(
            id = j.optString("id", ""),
            userId = j.optString("userId", ""),
            userName = j.optString("userName", ""),
            userUsername = j.optString("userUsername", ""),
            userPhotoUrl = j.optString("userPhotoUrl", ""),
            isVerified = j.optBoolean("isVerified", false),
            postType = j.optString("postType", "post").ifBlank { "post" },
            aspectRatio = j.optDouble("aspectRatio", 1.0).toFloat(),
            audioName = j.optString("audioName", ""),
            title = j.optString("title", ""),
            caption = j.optString("caption", ""),
            imageUrl = j.optString("imageUrl", ""),
            videoUrl = j.optString("videoUrl", ""),
            location = j.optString("location", ""),
            likes = jsonToList(j.optJSONArray("likes")),
            viewedBy = jsonToList(j.optJSONArray("viewedBy")),
            viewsCount = j.optLong("viewsCount", 0L),
            savedBy = jsonToList(j.optJSONArray("savedBy")),
            sharesCount = j.optLong("sharesCount", 0L),
            commentsCount = j.optInt("commentsCount", 0),
            tags = jsonToList(j.optJSONArray("tags")),
            isFeatured = j.optBoolean("isFeatured", false),
            timestamp = msToTs(j.optLong("timestampMs", System.currentTimeMillis()))
        )
    }

    // ---- Community ----
    private fun communityToJson(c: Community): JSONObject {
        // createdAt is stored only as whole seconds, so its nanoseconds are lost in the round
        // trip.
        return JSONObject().apply {
            put("id", c.id)
            put("name", c.name)
            put("description", c.description)
            put("iconUrl", c.iconUrl)
            put("announcementChatId", c.announcementChatId)
            put("linkedGroupIds", listToJson(c.linkedGroupIds))
            put("adminIds", listToJson(c.adminIds))
            put("memberIds", listToJson(c.memberIds))
            put("inviteCode", c.inviteCode)
            put("creatorId", c.creatorId)
            put("creatorName", c.creatorName)
            put("createdAtMs", c.createdAtMs)
            put("createdAtSec", c.createdAt.seconds)
        }
    }

    /**
     * createdAt is rebuilt with 0 nanoseconds; when missing, both it and createdAtMs fall back to
     * the current time.
     */
    private fun jsonToCommunity(j: JSONObject): Community {
        return Community(
            id = j.optString("id", ""),
            name = j.optString("name", ""),
            description = j.optString("description", ""),
            iconUrl = j.optString("iconUrl", ""),
            announcementChatId = j.optString("announcementChatId", ""),
            linkedGroupIds = jsonToList(j.optJSONArray("linkedGroupIds")),
            adminIds = jsonToList(j.optJSONArray("adminIds")),
            memberIds = jsonToList(j.optJSONArray("memberIds")),
            inviteCode = j.optString("inviteCode", ""),
            creatorId = j.optString("creatorId", ""),
            creatorName = j.optString("creatorName", ""),
            createdAtMs = j.optLong("createdAtMs", System.currentTimeMillis()),
            createdAt = Timestamp(j.optLong("createdAtSec", System.currentTimeMillis() / 1000L), 0)
        )
    }

}
