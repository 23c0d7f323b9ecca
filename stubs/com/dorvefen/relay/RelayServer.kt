// A small working replacement of the app's relay server (the other end of DorvefenRelayClient) for local runs and tests.
package com.dorvefen.relay

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoWSD
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * Listens on 127.0.0.1 only. One port serves:
 * - WebSocket upgrades on /ws?uid=..&online=1|0[&fcmToken=..] (what DorvefenRelayClient makes of http://127.0.0.1:PORT/ws);
 * - GET /health -> {"connectedUsers":N} (N = uids with at least one socket; each hit counts as a website visit);
 * - GET /api/site-metrics -> {"websiteVisits","apkDownloads","lastVisitAtMs","lastDownloadAtMs"} (downloads stay 0).
 *
 * Frames it sends to clients:
 * - {"type":"presence","uid","isOnline","lastSeen"}: one per uid in answer to presence_sub, then on each change of a
 *   subscribed uid. A uid is online while one of its sockets says so; lastSeen is the time of its last change (now
 *   while online, 0 if never seen).
 * - any received frame that has non-empty recipientIds (typing, message, receipt, call_*), as it came plus "fromUid",
 *   to every socket of each recipient (never back to the sending socket).
 * - a call_* frame without recipientIds, plus "fromUid", to every socket of another uid that has sent any frame with
 *   the same callId or chatId.
 * - {"type":"pong"} for {"type":"ping"}.
 */
class RelayServer(port: Int = 8080) {
    private val sockets = ConcurrentHashMap<String, MutableSet<Conn>>()
    private val lastSeen = ConcurrentHashMap<String, Long>()
    private val rooms = ConcurrentHashMap<String, MutableSet<Conn>>()
    private val visits = AtomicLong()

    @Volatile
    private var lastVisitAtMs = 0L

    private val http = object : NanoWSD("127.0.0.1", port) {
        override fun openWebSocket(handshake: IHTTPSession): WebSocket = Conn(handshake)

        override fun serve(session: IHTTPSession): Response =
            if (session.uri != "/ws" && isWebsocketRequested(session)) text(Response.Status.NOT_FOUND, "Not Found")
            else super.serve(session)

        override fun serveHttp(session: IHTTPSession): Response = when (session.uri) {
            "/health" -> {
                visits.incrementAndGet()
                lastVisitAtMs = System.currentTimeMillis()
                json(JSONObject().put("connectedUsers", sockets.size))
            }
            "/api/site-metrics" -> json(
                JSONObject()
                    .put("websiteVisits", visits.get())
                    .put("apkDownloads", 0L)
                    .put("lastVisitAtMs", lastVisitAtMs)
                    .put("lastDownloadAtMs", 0L)
            )
            else -> text(Response.Status.NOT_FOUND, "Not Found")
        }
    }

    /** Starts listening (no read timeout, daemon threads) and returns the bound port. */
    fun start(): Int {
        http.start(0, true)
        return http.listeningPort
    }

    fun stop() {
        http.stop()
    }

    private fun text(status: NanoHTTPD.Response.Status, body: String) =
        NanoHTTPD.newFixedLengthResponse(status, NanoHTTPD.MIME_PLAINTEXT, body)

    private fun json(body: JSONObject) =
        NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", body.toString())

    private fun isOnline(uid: String) = sockets[uid]?.any { it.online } == true

    private fun presenceFrame(uid: String): String {
        val online = isOnline(uid)
        return JSONObject()
            .put("type", "presence")
            .put("uid", uid)
            .put("isOnline", online)
            .put("lastSeen", if (online) System.currentTimeMillis() else lastSeen[uid] ?: 0L)
            .toString()
    }

    // Runs change under one lock and tells the subscribers of uid when its presence flipped.
    private fun changePresence(uid: String, change: () -> Unit) {
        val flipped = synchronized(this) {
            val before = isOnline(uid)
            change()
            (before != isOnline(uid)).also { if (it) lastSeen[uid] = System.currentTimeMillis() }
        }
        if (!flipped || uid.isEmpty()) return
        val frame = presenceFrame(uid)
        sockets.values.flatten().filter { uid in it.subs }.forEach { it.sendText(frame) }
    }

    private fun register(conn: Conn) {
        if (conn.uid.isNotEmpty()) sockets.getOrPut(conn.uid) { ConcurrentHashMap.newKeySet() }.add(conn)
    }

    private fun unregister(conn: Conn) {
        val own = sockets[conn.uid] ?: return
        own.remove(conn)
        if (own.isEmpty()) sockets.remove(conn.uid)
    }

    private fun handle(from: Conn, frame: JSONObject) {
        when (val type = frame.optString("type")) {
            "ping" -> from.sendText("{\"type\":\"pong\"}")
            "auth" -> {
                val uid = frame.optString("uid").ifEmpty { from.uid }
                if (uid != from.uid) {
                    changePresence(from.uid) { unregister(from) }
                    changePresence(uid) { from.uid = uid; register(from) }
                }
                changePresence(uid) { from.online = frame.optBoolean("isOnline", from.online) }
            }
            "presence_update" -> changePresence(from.uid) { from.online = frame.optBoolean("isOnline", from.online) }
            "presence_sub" -> {
                val uids = frame.optJSONArray("uids") ?: return
                for (i in 0 until uids.length()) {
                    val uid = uids.optString(i)
                    if (uid.isEmpty()) continue
                    from.subs.add(uid)
                    from.sendText(presenceFrame(uid))
                }
            }
            else -> relay(from, type, frame)
        }
    }

    private fun relay(from: Conn, type: String, frame: JSONObject) {
        val keys = listOf("call:" + frame.optString("callId"), "chat:" + frame.optString("chatId"))
            .filter { !it.endsWith(":") }
        keys.forEach { rooms.getOrPut(it) { ConcurrentHashMap.newKeySet() }.add(from) }
        frame.put("fromUid", from.uid)
        val recipients = frame.optJSONArray("recipientIds")
        val targets = when {
            recipients != null && recipients.length() > 0 ->
                (0 until recipients.length()).flatMap { sockets[recipients.optString(it)].orEmpty() }
            type.startsWith("call_") -> keys.flatMap { rooms[it].orEmpty() }.filter { it.uid != from.uid }
            else -> emptyList()
        }
        val text = frame.toString()
        targets.toSet().filter { it !== from }.forEach { it.sendText(text) }
    }

    private inner class Conn(handshake: NanoHTTPD.IHTTPSession) : NanoWSD.WebSocket(handshake) {
        @Volatile
        var uid: String = handshake.parameters["uid"]?.firstOrNull().orEmpty()

        @Volatile
        var online: Boolean = handshake.parameters["online"]?.firstOrNull() == "1"
        val subs: MutableSet<String> = ConcurrentHashMap.newKeySet()

        fun sendText(text: String) {
            try {
                if (isOpen) send(text)
            } catch (_: IOException) {
            }
        }

        override fun onOpen() = changePresence(uid) { register(this) }

        override fun onClose(code: NanoWSD.WebSocketFrame.CloseCode?, reason: String?, initiatedByRemote: Boolean) {
            rooms.entries.removeIf { it.value.remove(this); it.value.isEmpty() }
            changePresence(uid) { unregister(this) }
        }

        override fun onMessage(message: NanoWSD.WebSocketFrame) {
            val frame = try {
                JSONObject(message.textPayload)
            } catch (_: Exception) {
                return
            }
            handle(this, frame)
        }

        override fun onPong(pong: NanoWSD.WebSocketFrame) {}

        override fun onException(exception: IOException) {}
    }
}

fun main(args: Array<String>) {
    val port = RelayServer(args.firstOrNull()?.toIntOrNull() ?: 8080).start()
    println("Dorvefen relay stand-in on 127.0.0.1:$port")
    println("AppGlobalConfig.relayServerUrl = http://127.0.0.1:$port/ws")
    Thread.currentThread().join()
}
