/*
 * Propagates a call's status change: it updates the stored call record, sends a socket relay event
 * to peers, writes the status to Firestore and, for terminal statuses, posts end-of-call
 * notifications to the other participants. The local update and the relay happen first, so the
 * write-quota check can skip the Firestore work without holding them back. Notifications run in a
 * separate coroutine on repoScope, so the caller does not wait for them. Cancellation is rethrown.
 * Other errors are logged, and quota errors turn on the quota shield.
 */
package com.dorvefen.app.data

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.SetOptions
import com.dorvefen.app.model.NotificationItem
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal suspend fun DorvefenRepository.updateCallStatusBody(
        callId: String,
        chatId: String,
        status: String,
        peerIds: List<String>
    ) {
        try {
            if (callId.isEmpty()) return
            // The fallback is used only for the relay body and the document path. Notification and
            // direct-chat parsing below still receive the raw chatId.
            val safeChatId = if (chatId.isBlank()) "direct_calls" else chatId

            // Only an already stored call is updated, so an unknown callId creates no local
            // record. Emitting "calls" lets localUpdateBus listeners refresh.
            val localMatch = localStore.getAllCalls().firstOrNull { it.callId == callId }
            if (localMatch != null) {
                localStore.upsertCall(localMatch.copy(status = status))
                DorvefenRepository.localUpdateBus.tryEmit("calls")
            }

            // "missed" reuses "call_ended", and any unlisted status gives an empty name, which
            // means no relay is sent.
            val socketEventName = when (status) {
                "ringing" -> "call_ringing"
                "connecting" -> "call_connecting"
                "connected" -> "call_connected"
                "ended" -> "call_ended"
                "missed" -> "call_ended"
                "rejected" -> "call_rejected"
                "busy" -> "call_busy"
                else -> ""
            }
            if (socketEventName.isNotEmpty()) {
                val relayBody = JSONObject().put("chatId", safeChatId).put("callId", callId)
                // recipientIds is left out entirely when peerIds is empty.
                if (peerIds.isNotEmpty()) relayBody.put("recipientIds", JSONArray(peerIds))
                sendCallRelaySignal(socketEventName, relayBody)
            }

            // While the write quota is active, the function ends after the local update and relay,
            // and nothing is written to Firestore.
            if (DorvefenRepository.isWriteQuotaActive()) return

            val statusData = mapOf("status" to status, "updatedAt" to Timestamp.now())
            val callDocRef = firestore.collection("chats").document(safeChatId)
                .collection("calls").document(callId)

            // The call document write is capped at 3.5 s. On timeout it is dropped silently and
            // execution continues.
            withTimeoutOrNull(3_500L) {
                writeCallStatus(callDocRef, statusData)
            }

            // This runs whether the write above finished or timed out.
            DorvefenRepository.clearQuotaShield(context)
            // A merge keeps the other fields of the history document, and any exception from this
            // call is swallowed.
            try {
                firestore.collection("call_history").document(callId)
                    .set(statusData, SetOptions.merge())
            } catch (_: Exception) {}

            // Only these four terminal statuses notify peers.
            if (status == "ended" || status == "rejected" || status == "missed" || status == "busy") {
                repoScope.launch {
                    try {
                        val myUid = currentUserId
                        // The LinkedHashSet drops duplicates across the sources, and each source
                        // skips empty ids and the current user.
                        val participantIds = LinkedHashSet<String>()

                        peerIds.forEach { peerId ->
                            if (peerId.isNotEmpty() && peerId != myUid) {
                                participantIds.add(peerId)
                            }
                        }

                        localMatch?.let { call ->
                            if (call.callerId.isNotEmpty() && call.callerId != myUid) {
                                participantIds.add(call.callerId)
                            }
                            if (call.receiverId.isNotEmpty() && call.receiverId != myUid) {
                                participantIds.add(call.receiverId)
                            }
                            call.participantIds.forEach { uid ->
                                if (uid.isNotEmpty() && uid != myUid) participantIds.add(uid)
                            }
                        }

                        // Fallbacks run only while the set is still empty. For example, with no
                        // peerIds and no stored call, the parsed chat id is tried first, then the
                        // call document.
                        if (participantIds.isEmpty()) {
                            extractParticipantsFromDirectChatId(chatId, myUid).forEach { uid ->
                                if (uid.isNotEmpty() && uid != myUid) participantIds.add(uid)
                            }
                        }

                        // Last resort: read the peers from the call document itself
                        if (participantIds.isEmpty()) {
                            // If the fetch takes longer than 1.5 s, cd is null, both ids become
                            // empty and nobody is added.
                            val cd = withTimeoutOrNull(1_500L) { fetchCallDoc(callDocRef) }
                            val callerId = cd?.getString("callerId") ?: ""
                            val receiverId = cd?.getString("receiverId") ?: ""
                            if (callerId.isNotEmpty() && callerId != myUid) participantIds.add(callerId)
                            if (receiverId.isNotEmpty() && receiverId != myUid) participantIds.add(
                                receiverId
                            )
                        }
                        // The generated id is reused for every per-user copy, so the global and
                        // per-recipient notifications share one id.
                        val globalNotifRef = firestore.collection("notifications").document()
                        val endNotifType = when (status) {
                            "rejected" -> "call_rejected"
                            "busy"     -> "busy"
                            else       -> "call_ended"
                        }
                        val endNotif = NotificationItem(
                            id = globalNotifRef.id,
                            chatId = chatId,
                            senderId = myUid,
                            type = endNotifType,
                            title = "Call Ended",
                            body = "Call has ended",
                            callId = callId,
                            timestamp = Timestamp.now(),
                            createdAtMs = System.currentTimeMillis()
                        )
                        // The global copy is always written, even when participantIds stays empty.
                        globalNotifRef.set(endNotif)
                        for (pid in participantIds) {
                            firestore.collection("users").document(pid)
                                .collection("notifications")
                                .document(globalNotifRef.id)
                                .set(endNotif.copy(recipientUid = pid))
                        }
                    } catch (e: Exception) {
                        // Only quota errors trigger the shield here. Other background failures are
                        // ignored.
                        if (DorvefenRepository.isQuotaException(e)) {
                            DorvefenRepository.activateQuotaShield(context, e)
                        }
                    }
                }
            }

        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not swallowed by the generic catch below.
            throw e
        } catch (e: Exception) {
            if (DorvefenRepository.isQuotaException(e)) DorvefenRepository.activateQuotaShield(context, e)
            Log.w("DorvefenRepo", "Error updating call status: ${e.message}")
        }
    }
