/*
 * Carries a WebRTC offer/answer and ICE candidates between two peers over two channels at once: a
 * Firestore call document with per-role candidate subcollections, and an optional relay reached
 * through the send/register callbacks passed to the constructor. startSignaling wires everything.
 * It registers the relay receiver, batches local candidates, sets up ICE restart on the caller,
 * attaches the document listeners and then starts the role's exchange. The caller creates an offer
 * and waits for an answer, while the receiver requests and applies an offer, then answers. Remote
 * candidates are deduplicated and held until the remote description is set. After cleanup(), a
 * shared AtomicBoolean stops every callback, retry and listener.
 */
package com.dorvefen.app.webrtc

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Manages the WebRTC signaling over Firestore for offer/answer and ICE candidates.
 */
class WebRtcSignalingManager(
    private val firestore: FirebaseFirestore,
    chatId: String,
    callId: String,
    private val isCaller: Boolean,
    private val webRtcClient: WebRtcClient,
    private val targetPeerId: String = "",
    private val sendRelaySignal: ((String, JSONObject) -> Boolean)? = null,
    private val registerRelayReceiver: ((String, (String, JSONObject) -> Unit) -> Unit)? = null,
    private val unregisterRelayReceiver: ((String) -> Unit)? = null
) {
    companion object {
        private const val TAG = "WebRtcSignaling"
    }

    /**
     * A blank chatId falls back to the fixed chat document "direct_calls", so every call created
     * without a chat id is stored under that one parent.
     */
    private val safeChatId: String = if (chatId.isNotBlank()) chatId else "direct_calls"
    /**
     * A blank callId is replaced by a time-based id generated once per instance, so every write,
     * listener and relay key of this instance uses the same document.
     */
    private val safeCallId: String = if (callId.isNotBlank()) callId else "call_${System.currentTimeMillis()}"
    /**
     * Resolves to chats/{chatId}/calls/{callId}, and the callerCandidates and receiverCandidates
     * subcollections hang under this document.
     */
    private val callDocRef: DocumentReference = firestore
        .collection("chats")
        .document(safeChatId)
        .collection("calls")
        .document(safeCallId)

    /**
     * Invoked only when the initial offer write runs out of retries, and set to null by cleanup().
     */
    var onSignalingError: ((String) -> Unit)? = null

    private var callDocListener: ListenerRegistration? = null
    private var candidatesListener: ListenerRegistration? = null
    /**
     * Remote candidates that arrive before the remote description is applied wait here and are
     * drained by flushPendingCandidates. Both collections are guarded by candidateLock.
     */
    private val pendingRemoteCandidates = mutableListOf<IceCandidate>()
    /**
     * Keys of every remote candidate accepted so far, so a candidate delivered by both Firestore
     * and the relay, or replayed, is added only once.
     */
    private val seenRemoteCandidateKeys = mutableSetOf<String>()
    private val candidateLock = Any()
    /**
     * Set only after setRemoteDescription completes, inside flushPendingCandidates; until then
     * incoming candidates are queued rather than added.
     */
    @Volatile private var remoteDescriptionApplied = false
    /**
     * Set as soon as applying a remote SDP begins, and acts as the gate that lets only the first
     * offer or answer through unless a restart forces renegotiation. The caller's ICE restart
     * resets it.
     */
    @Volatile private var remoteDescriptionStarted = false
    /**
     * The latest local SDPs are kept so relay requests from the peer can be answered by resending
     * them.
     */
    @Volatile private var localOfferSdp: String? = null
    @Volatile private var localAnswerSdp: String? = null
    /**
     * outgoingIceBuffer holds candidates not yet sent, while allLocalCandidates keeps every one
     * gathered for full replays. Both are guarded by outgoingIceLock.
     */
    private val outgoingIceBuffer = mutableListOf<IceCandidate>()
    private val allLocalCandidates = mutableListOf<IceCandidate>()
    private val outgoingIceLock = Any()
    /**
     * Guarded by outgoingIceLock, and true while a delayed flush is posted, so at most one flush
     * is pending at a time.
     */
    private var iceFlushScheduled = false
    private val isCleanedUp = AtomicBoolean(false)
    /**
     * Runs write retries, listener reattachments, the 100 ms ICE flushes and the timed relay
     * requests on the main looper. cleanup() removes all of them at once.
     */
    private val retryHandler = Handler(Looper.getMainLooper())
    /**
     * Used by the relay receiver so cleanup() can drop it. The document listeners hold the
     * original callback directly instead.
     */
    private var statusCallback: ((String) -> Unit)? = null

    /**
     * Adds recipientIds only for a non-empty peer id that does not start with "group_". For
     * example, "abc" gives ["abc"], while "group_x" or "" gives no recipient field.
     */
    private fun buildBaseRelayPayload(): JSONObject {
        return JSONObject().apply {
            put("chatId", safeChatId)
            put("callId", safeCallId)
            if (targetPeerId.isNotEmpty() && !targetPeerId.startsWith("group_")) {
                put("recipientIds", JSONArray(listOf(targetPeerId)))
            }
        }
    }

    /**
     * Uses merge writes so offer, answer and status writes to the same document do not erase each
     * other's fields. Success and retry handling are skipped once cleanup has run.
     */
    private fun writeDocWithRetry(
        data: Map<String, Any>,
        label: String,
        attempt: Int = 0,
        maxAttempts: Int = 4,
        onSuccess: (() -> Unit)? = null,
        onExhausted: ((Exception) -> Unit)? = null
    ) {
        if (isCleanedUp.get()) return
        callDocRef.set(data, SetOptions.merge())
            .addOnSuccessListener {
                if (!isCleanedUp.get()) {
                    Log.d(TAG, "$label synced to Firestore")
                    onSuccess?.invoke()
                }
            }
            .addOnFailureListener { e ->
                if (isCleanedUp.get()) return@addOnFailureListener
                // With the default maxAttempts of 4, failures of attempts 0, 1 and 2 retry after
                // 500, 1200 and 2500 ms, and the fourth failure calls onExhausted. With
                // maxAttempts 3 only the 500 and 1200 ms retries happen, so the 4000 ms branch is
                // reached only when maxAttempts is above 4.
                if (attempt + 1 < maxAttempts) {
                    val delayMs = when (attempt) {
                        0 -> 500L
                        1 -> 1200L
                        2 -> 2500L
                        else -> 4000L
                    }
                    Log.w(TAG, "$label write failed (attempt ${attempt + 1}), retrying in ${delayMs}ms: ${e.message}")
                    retryHandler.postDelayed({
                        writeDocWithRetry(data, label, attempt + 1, maxAttempts, onSuccess, onExhausted)
                    }, delayMs)
                } else {
                    Log.e(TAG, "Failed to write $label after $maxAttempts attempts: ${e.message}")
                    onExhausted?.invoke(e)
                }
            }
    }

    /**
     * The key combines mid, line index and SDP text, so identical candidates from different
     * channels collapse into one.
     */
    private fun enqueueOrAddRemoteCandidate(candidate: IceCandidate) {
        if (isCleanedUp.get()) return
        val key = "${candidate.sdpMid}|${candidate.sdpMLineIndex}|${candidate.sdp}"
        var shouldAddNow = false
        synchronized(candidateLock) {
            // add() returns false for a duplicate, and this return leaves the whole function.
            if (!seenRemoteCandidateKeys.add(key)) return
            if (remoteDescriptionApplied) {
                shouldAddNow = true
            } else {
                pendingRemoteCandidates.add(candidate)
            }
        }
        // Called outside the lock so the WebRTC client is never entered while candidateLock is
        // held.
        if (shouldAddNow) webRtcClient.addIceCandidate(candidate)
    }

    /**
     * Setting the flag and draining the queue under the same lock means a concurrent candidate
     * either lands in the drained list or sees the flag and is added directly, never left stranded
     * in between.
     */
    private fun flushPendingCandidates() {
        if (isCleanedUp.get()) return
        val toAdd = synchronized(candidateLock) {
            remoteDescriptionApplied = true
            pendingRemoteCandidates.toList().also { pendingRemoteCandidates.clear() }
        }
        toAdd.forEach { webRtcClient.addIceCandidate(it) }
    }

    /**
     * Receiver side. It applies the offer, flushes queued candidates, creates the answer, sends it
     * plus every local candidate over the relay, then stores it in the document. The first offer
     * from either channel wins; later copies are ignored unless forceRenegotiate comes from a
     * relay iceRestart flag.
     */
    private fun handleRemoteOfferSdp(offerSdpString: String, forceRenegotiate: Boolean = false) {
        if (offerSdpString.isEmpty() || isCleanedUp.get()) return
        if (remoteDescriptionStarted && !forceRenegotiate) return
        remoteDescriptionStarted = true

        Log.d(TAG, "Received SDP Offer, applying and creating Answer")
        val offerDesc = SessionDescription(SessionDescription.Type.OFFER, offerSdpString)
        webRtcClient.setRemoteDescription(offerDesc) {
            flushPendingCandidates()
            webRtcClient.createAnswer { answerSdp ->
                if (isCleanedUp.get()) return@createAnswer
                // Stored before sending so a later call_request_answer can resend the same answer.
                localAnswerSdp = answerSdp.description
                sendRelaySignal?.invoke("call_answer", buildBaseRelayPayload().apply { put("sdp", answerSdp.description) })
                // Every candidate gathered so far follows the answer, and the peer's key
                // deduplication makes repeats harmless.
                replayLocalCandidatesViaRelay()

                val answerData = mapOf(
                    "answer" to mapOf(
                        "type" to "answer",
                        "sdp" to answerSdp.description
                    )
                )
                // The answer write has no onExhausted handler, so a final failure is only logged.
                writeDocWithRetry(answerData, "SDP Answer")
            }
        }
    }

    /**
     * Caller side. The same started gate applies, but applying an answer only needs the candidate
     * flush afterwards, with no reply.
     */
    private fun handleRemoteAnswerSdp(answerSdpString: String, forceRenegotiate: Boolean = false) {
        if (answerSdpString.isEmpty() || isCleanedUp.get()) return
        if (remoteDescriptionStarted && !forceRenegotiate) return
        remoteDescriptionStarted = true

        Log.d(TAG, "Received SDP Answer, applying remote description")
        val answerDesc = SessionDescription(SessionDescription.Type.ANSWER, answerSdpString)
        webRtcClient.setRemoteDescription(answerDesc) {
            flushPendingCandidates()
        }
    }

    /**
     * Sends all local candidates gathered so far as one call_ice batch, and nothing when none
     * exist yet.
     */
    private fun replayLocalCandidatesViaRelay() {
        if (isCleanedUp.get()) return
        val snapshot = synchronized(outgoingIceLock) { allLocalCandidates.toList() }
        if (snapshot.isEmpty()) return
        val relayPayload = buildBaseRelayPayload().apply {
            put(
                "candidates",
                JSONArray(snapshot.map { candidate ->
                    JSONObject().apply {
                        // A null sdpMid is sent as an empty string, matching what the readers
                        // default to.
                        put("sdpMid", candidate.sdpMid ?: "")
                        put("sdpMLineIndex", candidate.sdpMLineIndex)
                        put("candidate", candidate.sdp)
                    }
                })
            )
        }
        sendRelaySignal?.invoke("call_ice", relayPayload)
    }

    /**
     * Listens to the peer's candidate subcollection. Only ADDED changes are read, so each stored
     * document is consumed once, including those present when the listener attaches. The previous
     * registration is removed first so a reattach never leaves two listeners.
     */
    private fun attachCandidatesListener(remoteCandidateCollection: String, attempt: Int = 0) {
        if (isCleanedUp.get()) return
        candidatesListener?.remove()
        candidatesListener = callDocRef
            .collection(remoteCandidateCollection)
            .addSnapshotListener { snapshot, error ->
                if (isCleanedUp.get()) return@addSnapshotListener
                if (error != null) {
                    Log.w(TAG, "Error listening for remote ICE candidates (attempt ${attempt + 1}): ${error.message}")
                    if (attempt < 5) {
                        // Reattach delays grow by a second per attempt: attempt 0 waits 1000 ms
                        // and attempt 4 waits 5000 ms. After five reattachments the listener stays
                        // detached.
                        val delayMs = ((attempt + 1) * 1000L).coerceAtMost(5000L)
                        retryHandler.postDelayed({
                            attachCandidatesListener(remoteCandidateCollection, attempt + 1)
                        }, delayMs)
                    }
                    return@addSnapshotListener
                }
                snapshot?.documentChanges?.forEach { change ->
                    if (change.type == DocumentChange.Type.ADDED) {
                        val data = change.document.data
                        // A document holds either a batch of candidates or a single one
                        val batch = data["candidates"] as? List<*>
                        // The batch form is what flushOutgoingIceCandidates writes; entries that
                        // are not maps or have an empty candidate string are skipped.
                        if (batch != null) {
                            for (item in batch) {
                                val c = item as? Map<*, *> ?: continue
                                val sdpMid = c["sdpMid"] as? String ?: ""
                                // Firestore returns whole numbers as Long, hence the Number cast,
                                // and a missing index defaults to 0.
                                val sdpMLineIndex = (c["sdpMLineIndex"] as? Number)?.toInt() ?: 0
                                val candidate = c["candidate"] as? String ?: ""
                                if (candidate.isNotEmpty()) {
                                    enqueueOrAddRemoteCandidate(IceCandidate(sdpMid, sdpMLineIndex, candidate))
                                }
                            }
                        } else {
                            val sdpMid = data["sdpMid"] as? String ?: ""
                            val sdpMLineIndex = (data["sdpMLineIndex"] as? Number)?.toInt() ?: 0
                            val candidate = data["candidate"] as? String ?: ""
                            if (candidate.isNotEmpty()) {
                                enqueueOrAddRemoteCandidate(IceCandidate(sdpMid, sdpMLineIndex, candidate))
                            }
                        }
                    }
                }
            }
    }

    /**
     * Caller document listener. It reports every non-empty status and applies an answer whenever
     * one is present. Repeated snapshots carrying the same answer are ignored by the
     * remoteDescriptionStarted gate.
     */
    private fun attachCallerDocListener(
        onCallStatusChange: ((String) -> Unit)?,
        attempt: Int = 0
    ) {
        if (isCleanedUp.get()) return
        callDocListener?.remove()
        callDocListener = callDocRef.addSnapshotListener { snapshot, error ->
            if (isCleanedUp.get()) return@addSnapshotListener
            if (error != null) {
                Log.w(TAG, "Caller callDoc listener error (attempt ${attempt + 1}): ${error.message}")
                if (attempt < 5) {
                    val delayMs = ((attempt + 1) * 1000L).coerceAtMost(5000L)
                    retryHandler.postDelayed({
                        attachCallerDocListener(onCallStatusChange, attempt + 1)
                    }, delayMs)
                }
                return@addSnapshotListener
            }
            if (snapshot == null) return@addSnapshotListener

            val status = snapshot.getString("status").orEmpty()
            if (status.isNotEmpty()) onCallStatusChange?.invoke(status)

            val answerMap = snapshot.get("answer") as? Map<*, *>
            val answerSdpString = answerMap?.get("sdp") as? String
            if (!answerSdpString.isNullOrEmpty()) {
                handleRemoteAnswerSdp(answerSdpString)
            }
        }
    }

    /**
     * Receiver document listener. It reports the status, then applies an offer only while the call
     * is not in a terminal state.
     */
    private fun attachReceiverDocListener(
        onCallStatusChange: ((String) -> Unit)?,
        attempt: Int = 0
    ) {
        if (isCleanedUp.get()) return
        callDocListener?.remove()
        callDocListener = callDocRef.addSnapshotListener { snapshot, error ->
            if (isCleanedUp.get()) return@addSnapshotListener
            if (error != null) {
                Log.w(TAG, "Receiver callDoc listener error (attempt ${attempt + 1}): ${error.message}")
                if (attempt < 5) {
                    val delayMs = ((attempt + 1) * 1000L).coerceAtMost(5000L)
                    retryHandler.postDelayed({
                        attachReceiverDocListener(onCallStatusChange, attempt + 1)
                    }, delayMs)
                }
                return@addSnapshotListener
            }
            if (snapshot == null) return@addSnapshotListener

            val status = snapshot.getString("status").orEmpty()
            if (status.isNotEmpty()) onCallStatusChange?.invoke(status)

            // These four statuses are the same terminal set checked in the receiver's initial read
            // in startSignaling.
            if (status == "missed" || status == "rejected" || status == "busy" || status == "ended") return@addSnapshotListener

            val offerMap = snapshot.get("offer") as? Map<*, *>
            val offerSdpString = offerMap?.get("sdp") as? String
            if (!offerSdpString.isNullOrEmpty()) {
                handleRemoteOfferSdp(offerSdpString)
            }
        }
    }

    /** Flush batched outgoing ICE candidates to the relay and Firestore */
    private fun flushOutgoingIceCandidates(myCandidateCollection: String) {
        // Clearing the scheduled flag under the lock lets the next new candidate post a fresh
        // flush. The early return leaves the function when nothing is buffered or cleanup has run.
        val batch = synchronized(outgoingIceLock) {
            iceFlushScheduled = false
            if (outgoingIceBuffer.isEmpty() || isCleanedUp.get()) return
            outgoingIceBuffer.toList().also { outgoingIceBuffer.clear() }
        }

        val relayPayload = buildBaseRelayPayload().apply {
            put(
                "candidates",
                JSONArray(batch.map { candidate ->
                    JSONObject().apply {
                        put("sdpMid", candidate.sdpMid ?: "")
                        put("sdpMLineIndex", candidate.sdpMLineIndex)
                        put("candidate", candidate.sdp)
                    }
                })
            )
        }
        // The same batch goes to both channels, and only the Firestore copy carries serverUrl.
        sendRelaySignal?.invoke("call_ice", relayPayload)

        val batchData = batch.map { c ->
            mapOf(
                "sdpMid" to (c.sdpMid ?: ""),
                "sdpMLineIndex" to c.sdpMLineIndex,
                "candidate" to c.sdp,
                "serverUrl" to (c.serverUrl ?: "")
            )
        }
        // Each flush creates one document holding a candidates array. A failed add is only logged
        // and the batch is not retried, although the relay replays can still deliver it.
        callDocRef
            .collection(myCandidateCollection)
            .add(mapOf("candidates" to batchData))
            .addOnFailureListener { e ->
                Log.w(TAG, "Error uploading batched ICE candidates: ${e.message}")
            }
    }

    /**
     * Start the signaling process.
     */
    fun startSignaling(onCallStatusChange: ((String) -> Unit)? = null) {
        // Meant to be called once per instance. Calling it again would register handlers and
        // listeners and start the exchange a second time.
        if (isCleanedUp.get()) return
        statusCallback = onCallStatusChange

        // Each side writes to its own subcollection and reads the other's: the caller writes
        // callerCandidates and reads receiverCandidates.
        val remoteCandidateCollection = if (isCaller) "receiverCandidates" else "callerCandidates"
        val myCandidateCollection = if (isCaller) "callerCandidates" else "receiverCandidates"

        // The relay receiver is keyed by call id. Status signals map to status strings, offers and
        // answers are accepted only by the matching role, and request signals resend the stored
        // SDP together with all local candidates.
        registerRelayReceiver?.invoke(safeCallId) { signalType, payload ->
            if (isCleanedUp.get()) return@invoke
            when (signalType) {
                "call_ring_ack", "call_ringing" -> statusCallback?.invoke("ringing")
                "call_connecting" -> {
                    statusCallback?.invoke("connecting")
                    // The receiver announces call_connecting when it starts signaling, so the
                    // caller answers with its current offer and candidates in case earlier relay
                    // messages were missed.
                    if (isCaller) {
                        localOfferSdp?.let { offer ->
                            sendRelaySignal?.invoke("call_offer", buildBaseRelayPayload().apply { put("sdp", offer) })
                        }
                        replayLocalCandidatesViaRelay()
                    }
                }
                "call_connected" -> statusCallback?.invoke("connected")
                "call_rejected" -> statusCallback?.invoke("rejected")
                "call_busy" -> statusCallback?.invoke("busy")
                "call_ended" -> statusCallback?.invoke("ended")
                "call_offer" -> if (!isCaller) {
                    // iceRestart true lets a restart offer pass the gate even though an offer was
                    // already applied.
                    val forceRenegotiate = payload.optBoolean("iceRestart", false)
                    handleRemoteOfferSdp(payload.optString("sdp", ""), forceRenegotiate)
                }
                "call_request_offer" -> if (isCaller) {
                    localOfferSdp?.let { offer ->
                        sendRelaySignal?.invoke("call_offer", buildBaseRelayPayload().apply { put("sdp", offer) })
                    }
                    replayLocalCandidatesViaRelay()
                }
                "call_answer" -> if (isCaller) {
                    val forceRenegotiate = payload.optBoolean("iceRestart", false)
                    handleRemoteAnswerSdp(payload.optString("sdp", ""), forceRenegotiate)
                }
                "call_request_answer" -> if (!isCaller) {
                    localAnswerSdp?.let { answer ->
                        sendRelaySignal?.invoke("call_answer", buildBaseRelayPayload().apply { put("sdp", answer) })
                    }
                    replayLocalCandidatesViaRelay()
                }
                "call_ice" -> {
                    // Accepts both a candidates array and a single candidate in the payload
                    // itself, mirroring the two Firestore document shapes.
                    val batch = payload.optJSONArray("candidates")
                    if (batch != null) {
                        for (i in 0 until batch.length()) {
                            val c = batch.optJSONObject(i) ?: continue
                            val candidateStr = c.optString("candidate", "")
                            if (candidateStr.isNotEmpty()) {
                                enqueueOrAddRemoteCandidate(
                                    IceCandidate(
                                        c.optString("sdpMid", ""),
                                        c.optInt("sdpMLineIndex", 0),
                                        candidateStr
                                    )
                                )
                            }
                        }
                    } else {
                        val candidateStr = payload.optString("candidate", "")
                        if (candidateStr.isNotEmpty()) {
                            enqueueOrAddRemoteCandidate(
                                IceCandidate(
                                    payload.optString("sdpMid", ""),
                                    payload.optInt("sdpMLineIndex", 0),
                                    candidateStr
                                )
                            )
                        }
                    }
                }
            }
        }

        // Local candidates are buffered briefly and sent in batches
        webRtcClient.setOnIceCandidateGenerated { candidate ->
            if (isCleanedUp.get()) return@setOnIceCandidateGenerated
            // The first candidate in a window posts a flush 100 ms later and the rest join the
            // buffer. For example, three candidates gathered within 100 ms travel in one relay
            // message and one Firestore document.
            synchronized(outgoingIceLock) {
                allLocalCandidates.add(candidate)
                outgoingIceBuffer.add(candidate)
                if (!iceFlushScheduled) {
                    iceFlushScheduled = true
                    retryHandler.postDelayed({ flushOutgoingIceCandidates(myCandidateCollection) }, 100)
                }
            }
        }

        if (isCaller) {
            // Only the caller restarts ICE. Resetting the gate first lets the restart answer
            // through from either channel.
            webRtcClient.setOnIceRestartRequested {
                if (isCleanedUp.get()) return@setOnIceRestartRequested
                remoteDescriptionStarted = false
                webRtcClient.createOffer(true) { restartSdp ->
                    if (isCleanedUp.get()) return@createOffer
                    // Replacing the stored offer means later call_request_offer or call_connecting
                    // resends carry the restart SDP.
                    localOfferSdp = restartSdp.description
                    sendRelaySignal?.invoke("call_offer", buildBaseRelayPayload().apply {
                        put("sdp", restartSdp.description)
                        put("iceRestart", true)
                    })
                    // The old answer goes with the same write, so the document listener cannot apply
                    // it to the restart offer.
                    val offerData = mapOf(
                        "offer" to mapOf(
                            "type" to "offer",
                            "sdp" to restartSdp.description
                        ),
                        "answer" to FieldValue.delete()
                    )
                    writeDocWithRetry(offerData, "SDP Offer Restart")
                }
            }
        }

        // Attached before any SDP exists, so candidates that arrive early are queued until the
        // remote description is applied.
        attachCandidatesListener(remoteCandidateCollection)

        if (isCaller) {
            webRtcClient.createOffer { offerSdp ->
                if (isCleanedUp.get()) return@createOffer
                localOfferSdp = offerSdp.description
                sendRelaySignal?.invoke("call_offer", buildBaseRelayPayload().apply { put("sdp", offerSdp.description) })
                val offerData = mapOf(
                    "offer" to mapOf(
                        "type" to "offer",
                        "sdp" to offerSdp.description
                    )
                )
                writeDocWithRetry(
                    offerData,
                    "SDP Offer",
                    onExhausted = { onSignalingError?.invoke("Failed to send call offer") }
                )
            }
            // Attached after the offer is requested; an answer already present in the document is
            // picked up from the listener's first snapshot.
            attachCallerDocListener(onCallStatusChange)
            // At 2.2 s and 4.5 s, if no answer has started being applied, the caller asks the
            // receiver over the relay to resend its answer.
            listOf(2200L, 4500L).forEach { delayMs ->
                retryHandler.postDelayed({
                    if (!isCleanedUp.get() && !remoteDescriptionStarted) {
                        sendRelaySignal?.invoke("call_request_answer", buildBaseRelayPayload())
                    }
                }, delayMs)
            }
        } else {
            attachReceiverDocListener(onCallStatusChange)
            // The receiver announces itself and asks for the offer at once, then repeats the
            // request at 600, 1500, 3000 and 5000 ms until an offer starts being applied.
            sendRelaySignal?.invoke("call_connecting", buildBaseRelayPayload())
            sendRelaySignal?.invoke("call_request_offer", buildBaseRelayPayload())
            listOf(600L, 1500L, 3000L, 5000L).forEach { delayMs ->
                retryHandler.postDelayed({
                    if (!isCleanedUp.get() && !remoteDescriptionStarted) {
                        sendRelaySignal?.invoke("call_request_offer", buildBaseRelayPayload())
                    }
                }, delayMs)
            }
            // A one-time read runs alongside the listener. The same offer may arrive from both,
            // and the started gate keeps only the first. The status is set to connecting only when
            // the call is not already terminal or when the read fails.
            callDocRef.get()
                .addOnSuccessListener { existingSnap ->
                    if (isCleanedUp.get()) return@addOnSuccessListener
                    val currentStatus = existingSnap?.getString("status") ?: ""
                    if (currentStatus == "missed" || currentStatus == "rejected" ||
                        currentStatus == "busy" || currentStatus == "ended") {
                        onCallStatusChange?.invoke(currentStatus)
                    } else {
                        val offerMap = existingSnap?.get("offer") as? Map<*, *>
                        val existingOffer = offerMap?.get("sdp") as? String
                        if (!existingOffer.isNullOrEmpty()) {
                            handleRemoteOfferSdp(existingOffer)
                        }
                        writeDocWithRetry(mapOf("status" to "connecting"), "Status connecting", maxAttempts = 3)
                    }
                }
                .addOnFailureListener {
                    if (isCleanedUp.get()) return@addOnFailureListener
                    writeDocWithRetry(mapOf("status" to "connecting"), "Status connecting", maxAttempts = 3)
                }
        }
    }

    /**
     * Sends only over the relay and has no cleanup check, so it still works after cleanup().
     */
    fun sendTerminalSignal(signalType: String = "call_ended") {
        sendRelaySignal?.invoke(signalType, buildBaseRelayPayload())
    }

    /**
     * Announces the connection over the relay, then writes the status with up to three attempts.
     */
    fun markConnectedInFirestore() {
        if (isCleanedUp.get()) return
        sendRelaySignal?.invoke("call_connected", buildBaseRelayPayload())
        try {
            writeDocWithRetry(mapOf("status" to "connected"), "Status connected", maxAttempts = 3)
        } catch (e: Exception) { /* ignore */ }
    }

    /**
     * compareAndSet makes teardown run once. Removing all handler callbacks cancels pending
     * retries, flushes and timed requests. Firestore tasks already in flight still finish, but
     * their callbacks see the flag and stop.
     */
    fun cleanup() {
        if (!isCleanedUp.compareAndSet(false, true)) return

        retryHandler.removeCallbacksAndMessages(null)
        unregisterRelayReceiver?.invoke(safeCallId)

        statusCallback = null
        onSignalingError = null
        callDocListener?.remove()
        callDocListener = null
        candidatesListener?.remove()
        candidatesListener = null
        synchronized(candidateLock) {
            pendingRemoteCandidates.clear()
            seenRemoteCandidateKeys.clear()
        }
        synchronized(outgoingIceLock) {
            outgoingIceBuffer.clear()
            allLocalCandidates.clear()
        }
    }
}
