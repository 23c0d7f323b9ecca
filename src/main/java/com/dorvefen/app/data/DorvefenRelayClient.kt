/*
 * Keeps one WebSocket open to a relay server while a URL and uid are set, and passes each incoming
 * JSON frame that has a type other than "pong" to the constructor callback. connect stores the
 * normalized URL, uid and token, then opens the socket. On open, the listener sends auth, presence
 * and presence subscriptions, then flushes frames queued while offline. A close or failure goes
 * through handleSocketDrop, which schedules a retry with doubling backoff unless disconnect has
 * cleared the target. The status flow reports each of these phases, and testServerHealth is a
 * separate one-off HTTP check.
 */
package com.dorvefen.app.data

import android.util.Log
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistent OkHttp WebSocket to the Dorvefen Relay Server, with automatic reconnect
 * and a short-lived queue for frames sent while disconnected.
 */
class DorvefenRelayClient(
    private val onFrameReceived: (type: String, frame: JSONObject) -> Unit
) {
    /**
     * SupervisorJob keeps one failed reconnect coroutine from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A read timeout of 0 disables it, so an idle socket stays open. Liveness comes from the 15 s
     * pings instead: a missed pong fails the socket and reaches onFailure.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(7, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(7, TimeUnit.SECONDS)
        .pingInterval(15, TimeUnit.SECONDS)
        .build()

    /**
     * This is a separate client because health checks need a real read timeout, which the socket
     * client has turned off.
     */
    private val healthClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * Listener callbacks compare their socket against this one, so events from a replaced socket
     * are ignored.
     */
    @Volatile
    private var webSocket: WebSocket? = null

    @Volatile
    private var reconnectJob: Job? = null

    /**
     * disconnect sets this and only connect clears it. While it is true, no path reconnects or
     * queues frames.
     */
    @Volatile
    private var intentionalDisconnect = false

    private val _status = MutableStateFlow(RelayStatus.DISABLED)
    val status: StateFlow<RelayStatus> = _status.asStateFlow()

    @Volatile
    private var activeUrl: String = ""

    @Volatile
    private var activeUid: String = ""

    @Volatile
    private var activeFcmToken: String = ""

    @Volatile
    var isForegroundOnline: Boolean = false
        private set

    /**
     * The first retry waits 350 ms, then 700, 1400, 2800, 5600, 11200, and every retry after that
     * waits 12000. connect, reconnectNowIfNeeded and onOpen reset it to 350.
     */
    @Volatile
    private var backoffMs: Long = 350L
    /**
     * These uids are remembered across drops and sent again in a presence_sub frame on every open.
     */
    private val subscribedPresenceUids = ConcurrentHashMap.newKeySet<String>()
    /**
     * Each frame is paired with its enqueue time in ms. The queue is capped at 80 entries, and
     * entries older than 25 s are skipped at flush.
     */
    private val pendingOutboundFrames = ConcurrentLinkedQueue<Pair<JSONObject, Long>>()

    fun isConnected(): Boolean = _status.value == RelayStatus.CONNECTED && webSocket != null

    /**
     * Blank input returns an empty string, which connect treats as a request to disconnect.
     */
    fun normalizeWsUrl(rawUrl: String): String {
        var url = rawUrl.trim().trimEnd(*charArrayOf())
        if (url.isEmpty()) return ""
        url = when {
            url.startsWith("", ignoreCase = true) -> url
            url.startsWith("", ignoreCase = true) -> url
            url.startsWith("https://", ignoreCase = true) -> "" + url.removePrefix("https://")
            url.startsWith("http://", ignoreCase = true) -> "" + url.removePrefix("http://")
            else -> "" + url
        }
        if (!url.endsWith("", ignoreCase = true)) {
            url = url + ""
        }
        return url
    }

    /**
     * Non-blank input always comes back ending in "/health". Blank input returns an empty string.
     */
    fun normalizeHealthUrl(rawUrl: String): String {
        var url = rawUrl.trim().trimEnd(*charArrayOf())
        if (url.isEmpty()) return ""
        url = when {
            url.startsWith("https://", ignoreCase = true) || url.startsWith("http://", ignoreCase = true) -> url
            url.startsWith("", ignoreCase = true) -> "https://" + url.removePrefix("")
            url.startsWith("", ignoreCase = true) -> "http://" + url.removePrefix("")
            else -> "https://$url"
        }
        if (url.endsWith("", ignoreCase = true)) {
            url = url.dropLast(3)
        }
        return "$url/health"
    }

    /**
     * Runs the blocking call on the IO dispatcher and returns a success flag with a message for
     * display. Network errors come back as a false result instead of being thrown.
     */
    suspend fun testServerHealth(rawUrl: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        val healthUrl = normalizeHealthUrl(rawUrl)
        if (healthUrl.isEmpty()) {
            return@withContext false to "Enter a server URL first"
        }
        try {
            val request = Request.Builder().url(healthUrl).get().build()
            healthClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (response.isSuccessful) {
                    // A successful response whose body is not JSON still counts as online, with 0
                    // users. For example, {"connectedUsers":3} becomes "Server Online (3 users
                    // active)".
                    val json = try {
                        JSONObject(body)
                    } catch (_: Exception) {
                        null
                    }
                    val users = json?.optInt("connectedUsers", 0) ?: 0
                    true to "Server Online ($users users active)"
                } else {
                    false to "HTTP ${response.code}: ${response.message}"
                }
            }
        } catch (error: Exception) {
            false to (error.message ?: "Connection failed")
        }
    }

    @Synchronized
    fun connect(rawUrl: String, uid: String, fcmToken: String = "", foregroundOnline: Boolean = isForegroundOnline) {
        val normalizedUrl = normalizeWsUrl(rawUrl)
        // An empty URL or uid counts as turning the relay off.
        if (normalizedUrl.isEmpty() || uid.isEmpty()) {
            disconnect()
            return
        }
        isForegroundOnline = foregroundOnline
        // For the same target with a socket that is open or opening, nothing is reopened. The
        // token is stored even if sendRaw fails while still CONNECTING, so onOpen's auth frame
        // carries it.
        if (normalizedUrl == activeUrl && uid == activeUid && webSocket != null &&
            (_status.value == RelayStatus.CONNECTED || _status.value == RelayStatus.CONNECTING)
        ) {
            if (fcmToken.isNotEmpty() && fcmToken != activeFcmToken) {
                activeFcmToken = fcmToken
                sendRaw(
                    JSONObject()
                        .put("type", "auth")
                        .put("uid", uid)
                        .put("fcmToken", fcmToken)
                        .put("isOnline", isForegroundOnline)
                )
            }
            return
        }

        // A new target clears the disconnect flag and restarts the backoff from its minimum.
        intentionalDisconnect = false
        activeUrl = normalizedUrl
        activeUid = uid
        activeFcmToken = fcmToken
        backoffMs = 350L
        openSocketNow()
    }

    @Synchronized
    fun reconnectNowIfNeeded() {
        // This does nothing after disconnect or while already connected.
        if (intentionalDisconnect || activeUrl.isEmpty() || activeUid.isEmpty()) return
        if (_status.value == RelayStatus.CONNECTED && webSocket != null) return
        backoffMs = 350L
        // Only RECONNECTING or DISABLED reopen, so an attempt that is already CONNECTING is not
        // cut off. In RECONNECTING, openSocketNow also cancels the pending delayed retry.
        if (_status.value == RelayStatus.RECONNECTING || _status.value == RelayStatus.DISABLED) {
            openSocketNow()
        }
    }

    @Synchronized
    fun disconnect() {
        // The flag is set before the socket closes, so the close callbacks end in DISABLED rather
        // than scheduling a reconnect.
        intentionalDisconnect = true
        activeUrl = ""
        activeUid = ""
        isForegroundOnline = false
        subscribedPresenceUids.clear()
        pendingOutboundFrames.clear()
        reconnectJob?.cancel()
        reconnectJob = null
        try {
            webSocket?.close(1000, "User signout or disabled")
        } catch (_: Exception) {
        }
        webSocket = null
        _status.value = RelayStatus.DISABLED
    }

    @Synchronized
    private fun openSocketNow() {
        val url = activeUrl
        val uid = activeUid
        if (url.isEmpty() || uid.isEmpty() || intentionalDisconnect) {
            _status.value = RelayStatus.DISABLED
            return
        }

        // The previous socket is cancelled. Its later failure callback runs handleSocketDrop,
        // which waits on this lock until the new socket is assigned and then ignores the stale
        // socket.
        reconnectJob?.cancel()
        try {
            webSocket?.cancel()
        } catch (_: Exception) {
        }
        webSocket = null
        // Retries keep the RECONNECTING label, and only a fresh connect shows CONNECTING.
        _status.value = if (_status.value == RelayStatus.RECONNECTING) RelayStatus.RECONNECTING else RelayStatus.CONNECTING

        // For example, a URL without "?", uid "a b", offline and no token gets "?uid=a+b&online=0"
        // appended, because URLEncoder turns a space into "+".
        val connectUrl = buildString {
            append(url)
            append(if (url.contains("?")) "&" else "?")
            append("uid=")
            append(URLEncoder.encode(uid, "UTF-8"))
            append("&online=")
            append(if (isForegroundOnline) "1" else "0")
            if (activeFcmToken.isNotEmpty()) {
                append("&fcmToken=")
                append(URLEncoder.encode(activeFcmToken, "UTF-8"))
            }
        }

        // If the URL cannot be parsed, status is set to DISABLED with no retry scheduled.
        val request = try {
            Request.Builder().url(connectUrl).build()
        } catch (error: Exception) {
            Log.w(TAG, "Invalid relay URL ($url): ${error.message}")
            _status.value = RelayStatus.DISABLED
            return
        }

        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Listener callbacks run on OkHttp threads, so they touch shared state only
                // through volatile fields and synchronized methods.
                backoffMs = 350L
                _status.value = RelayStatus.CONNECTED
                Log.d(TAG, "Connected to Dorvefen Relay ($url)")
                val socket = webSocket
                val onlineNow = isForegroundOnline
                // Order matters: auth goes first, then presence, then subscriptions, then queued
                // frames. Any exception stops the remaining sends.
                try {
                    socket.send(
                        JSONObject()
                            .put("type", "auth")
                            .put("uid", uid)
                            .put("isOnline", onlineNow)
                            .apply {
                                // The token is read at open time, so a token changed during
                                // CONNECTING is still included.
                                if (activeFcmToken.isNotEmpty()) put("fcmToken", activeFcmToken)
                            }
                            .toString()
                    )
                    socket.send(
                        JSONObject()
                            .put("type", "presence_update")
                            .put("isOnline", onlineNow)
                            .toString()
                    )
                    val subs = subscribedPresenceUids.toList()
                    if (subs.isNotEmpty()) {
                        socket.send(
                            JSONObject()
                                .put("type", "presence_sub")
                                .put("uids", JSONArray(subs))
                                .toString()
                        )
                    }
                    flushPendingOutbound(socket)
                } catch (error: Exception) {
                    Log.w(TAG, "Relay onOpen sync failed: ${error.message}")
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    val json = JSONObject(text)
                    val type = json.optString("type", "")
                    // Exceptions thrown by onFrameReceived are also caught here and logged as a
                    // malformed frame.
                    if (type.isEmpty() || type == "pong") return
                    onFrameReceived(type, json)
                } catch (error: Exception) {
                    Log.w(TAG, "Malformed relay frame: ${error.message}")
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Replies to the server's close with a normal close. onClosed follows and triggers
                // the reconnect.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                handleSocketDrop(webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(TAG, "Relay socket failure: ${t.message}")
                handleSocketDrop(webSocket)
            }
        })
    }

    /**
     * Drains the whole queue using one timestamp. A frame whose send fails is dropped and not
     * re-queued.
     */
    private fun flushPendingOutbound(ws: WebSocket) {
        val now = System.currentTimeMillis()
        while (true) {
            val next = pendingOutboundFrames.poll() ?: break
            val (frame, queuedAt) = next
            // Frames queued more than 25 s ago are dropped instead of sent late.
            if (now - queuedAt > 25_000L) continue
            try {
                ws.send(frame.toString())
            } catch (_: Exception) {
            }
        }
    }

    @Synchronized
    private fun handleSocketDrop(droppedSocket: WebSocket? = null) {
        // This ignores drops from a socket that is no longer current. After disconnect, webSocket
        // is null, so the drop still runs and lands in DISABLED.
        if (droppedSocket != null && webSocket != null && webSocket !== droppedSocket) return
        webSocket = null
        if (intentionalDisconnect || activeUrl.isEmpty() || activeUid.isEmpty()) {
            _status.value = RelayStatus.DISABLED
            return
        }
        _status.value = RelayStatus.RECONNECTING
        scheduleReconnect()
    }

    private fun scheduleReconnect() {
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            // The backoff doubles before the wait, so this retry uses the old value and the next
            // retry uses the doubled, capped value.
            val waitMs = backoffMs
            backoffMs = (backoffMs * 2L).coerceAtMost(12_000L)
            delay(waitMs)
            // disconnect or a new connect may have run during the delay, so the target is checked
            // again before reopening.
            if (!isActive || intentionalDisconnect || activeUrl.isEmpty() || activeUid.isEmpty()) return@launch
            openSocketNow()
        }
    }

    /**
     * Returns true only if OkHttp accepted the frame. When offline and queueIfDisconnected is set,
     * it queues the frame and tries an immediate reconnect, but still returns false.
     */
    fun sendRaw(json: JSONObject, queueIfDisconnected: Boolean = false): Boolean {
        val ws = webSocket
        if (ws == null || _status.value != RelayStatus.CONNECTED) {
            if (queueIfDisconnected && !intentionalDisconnect && activeUrl.isNotEmpty()) {
                enqueuePendingOutbound(json)
                reconnectNowIfNeeded()
            }
            return false
        }
        return try {
            ws.send(json.toString())
        } catch (error: Exception) {
            Log.w(TAG, "Relay send error: ${error.message}")
            // A send exception re-queues the frame but does not start a reconnect.
            if (queueIfDisconnected) enqueuePendingOutbound(json)
            false
        }
    }

    private fun enqueuePendingOutbound(json: JSONObject) {
        val type = json.optString("type", "")
        // Typing frames are never queued, because a late typing indicator would be stale.
        if (type == "typing") return
        pendingOutboundFrames.offer(json to System.currentTimeMillis())
        // The oldest entries are evicted first, so the 81st queued frame pushes out the earliest
        // one.
        while (pendingOutboundFrames.size > 80) {
            pendingOutboundFrames.poll()
        }
    }

    fun sendPresenceUpdate(isOnline: Boolean): Boolean {
        // Stored before sending so the next open reports this state even if the send fails.
        isForegroundOnline = isOnline
        val sent = sendRaw(JSONObject().put("type", "presence_update").put("isOnline", isOnline))
        // A failed offline update does not trigger a reconnect.
        if (!sent && isOnline) reconnectNowIfNeeded()
        return sent
    }

    fun subscribePresence(uids: List<String>, forceRefresh: Boolean = false): Boolean {
        // Blank ids, the user's own uid and duplicates are removed.
        val clean = uids.filter { it.isNotBlank() && it != activeUid }.distinct()
        if (clean.isEmpty()) return false
        // With forceRefresh, every clean id is resent, not just new ones. Ids stay in the set even
        // if the send fails and are replayed on the next open.
        val newlyAdded = clean.filter { subscribedPresenceUids.add(it) || forceRefresh }
        if (newlyAdded.isEmpty()) return true
        return sendRaw(
            JSONObject()
                .put("type", "presence_sub")
                .put("uids", JSONArray(newlyAdded))
        )
    }

    /**
     * Typing frames are sent only while connected. sendRaw is called without queueing, so they are
     * dropped when offline.
     */
    fun sendTyping(chatId: String, recipientIds: List<String>, isTyping: Boolean): Boolean {
        if (chatId.isEmpty() || recipientIds.isEmpty()) return false
        return sendRaw(
            JSONObject()
                .put("type", "typing")
                .put("chatId", chatId)
                .put("recipientIds", JSONArray(recipientIds))
                .put("isTyping", isTyping)
        )
    }

    companion object {
        private const val TAG = "DorvefenRelayClient"
    }
}
