/*
 * Streams a chat's messages to a producer: cached or stored messages are sent first. After that, a
 * Firestore snapshot listener and the in-app update bus keep sending fresh lists. Each snapshot is
 * written to the local store and read back, so emissions come from the store and the shared
 * in-memory cache, never straight from Firestore. Incoming messages still marked sent are
 * batch-marked delivered in the background.
 */
package com.dorvefen.app.data

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.dorvefen.app.model.Message
import com.dorvefen.app.model.toMessageCompat
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

internal suspend fun ProducerScope<List<Message>>.messagesFlowBody(repository: DorvefenRepository, cid: String, ) {
    val uidFilter = repository.currentUserId
    // The user id is captured once. An empty id turns filtering off; otherwise messages whose
    // deletedFor contains it are hidden.
    val filterHidden: (List<Message>) -> List<Message> = { messages ->
        if (uidFilter.isNotEmpty()) messages.filter { uidFilter !in it.deletedFor } else messages
    }

    val cacheForValue = repository.core.inMemoryMessagesByChat[cid]
    // Prefers the in-memory cache; on a miss, up to 80 stored messages are read and cached for
    // later fallbacks.
    val cachedRaw = cacheForValue ?: repository.localStore.getMessages(cid, limit = 80).also {
        repository.core.inMemoryMessagesByChat[cid] = it
    }
    // Emits before any network work, so collectors get content immediately.
    trySend(filterHidden(cachedRaw))

    fun attachMessagesListener(
        onHealthy: () -> Unit,
        onFatalError: (FirebaseFirestoreException?) -> Unit,
    ): ListenerRegistration {
        // Ascending order with limitToLast(50) yields the newest 50 messages, oldest first.
        return repository.firestore.collection("chats").document(cid)
            .collection("messages")
            .orderBy("timestamp", Query.Direction.ASCENDING)
            .limitToLast(50)
            .addSnapshotListener { snap, error ->
            if (error != null) {
                // On a listener error, the last known list is re-sent before reporting, so
                // collectors keep showing messages.
                val fallback = repository.core.inMemoryMessagesByChat[cid] ?: repository.localStore.getMessages(cid, limit = 80)
                trySend(filterHidden(fallback))
                onFatalError(error)
                return@addSnapshotListener
            }
            try {
                onHealthy()
                val now = System.currentTimeMillis()
                // An expiresAtMs of 0 or less means no expiry; with expiresAtMs 1000 and now 1500,
                // the message is dropped.
                val serverMessages = snap?.documents?.mapNotNull { it.toMessageCompat() }?.filter { message ->
                    message.expiresAtMs <= 0L || now <= message.expiresAtMs
                } ?: emptyList()
                // An empty snapshot from cache is skipped, so it cannot wipe stored messages;
                // server snapshots always replace them.
                if (snap != null && (!snap.metadata.isFromCache || serverMessages.isNotEmpty())) {
                    repository.localStore.replaceMessagesForChat(cid, serverMessages)
                }
                val myUid = repository.currentUserId
                // Only other users' messages with a valid document id still marked sent get
                // receipts.
                val incomingSent = serverMessages.filter { m ->
                    m.senderId != myUid && m.status == "sent" && DorvefenRepository.isValidFirestoreDocId(m.id)
                }
                // No receipts are written while the write quota shield is active.
                if (incomingSent.isNotEmpty() && !DorvefenRepository.isWriteQuotaActive()) {
                    repository.repoScope.launch {
                        try {
                            val nowTs = Timestamp.now()
                            val batch = repository.firestore.batch()
                            incomingSent.forEach { m ->
                                val docRef = repository.firestore.collection("chats").document(cid)
                                    .collection("messages").document(m.id)
                                // Each local copy is marked delivered before the batch commits.
                                batch.update(docRef, mapOf("status" to "delivered", "deliveredAt" to nowTs))
                                // Update local state immediately
                                repository.localStore.upsertMessage(m.copy(status = "delivered", deliveredAt = nowTs), false)
                            }
                            batch.commit().await()
                            DorvefenRepository.clearWriteQuotaShield()
                            DorvefenRepository.clearQuotaShield(repository.context)
                            
                            val localChat = repository.localStore.getChat(cid)
                            // The chat summary is touched only if its last message came from
                            // someone else and is still sent.
                            if (localChat != null && localChat.lastMessageSenderId != myUid && localChat.lastMessageStatus == "sent") {
                                repository.firestore.collection("chats").document(cid)
                                    .set(mapOf("lastMessageStatus" to "delivered"), SetOptions.merge()).await()
                                repository.localStore.upsertChat(localChat.copy(lastMessageStatus = "delivered"))
                                DorvefenRepository.localUpdateBus.tryEmit("chats")
                            }
                            // This bus key also makes the collector below re-read and re-emit this
                            // chat.
                            DorvefenRepository.localUpdateBus.tryEmit("msg_$cid")
                        } catch (e: Exception) {
                            // Quota failures raise the shield; other errors are dropped.
                            if (DorvefenRepository.isQuotaException(e)) {
                                DorvefenRepository.activateWriteQuotaShield(e)
                            }
                        }
                    }
                }
                
                // Re-reads the store rather than emitting the snapshot, so both paths yield the
                // same merged list.
                val mergedMessages = repository.localStore.getMessages(cid, limit = 80)
                repository.core.inMemoryMessagesByChat[cid] = mergedMessages
                trySend(filterHidden(mergedMessages))
            } catch (t: Throwable) {
                Log.w("DorvefenRepo", "Messages($cid) snapshot processing error: ${t.message}")
                val fallback = repository.core.inMemoryMessagesByChat[cid] ?: repository.localStore.getMessages(cid, limit = 80)
                trySend(filterHidden(fallback))
            }
        }
    }

    // Reacts to this chat's key or to "chats", re-reading the store each time.
    val busJob = launch {
        DorvefenRepository.localUpdateBus.collect { key ->
            if (key == "msg_$cid" || key == "chats") {
                // The store is read again, so local updates (such as delivered receipts) reach collectors.
                val freshRaw = repository.localStore.getMessages(cid, limit = 80)
                repository.core.inMemoryMessagesByChat[cid] = freshRaw
                trySend(filterHidden(freshRaw))
            }
        }
    }

    val guardedRegistration = repository.attachRecoverableListener(
        this,
        "Messages($cid)",
        true,
        ::attachMessagesListener,
    )

    // Runs when the producer closes, stopping both the bus collection and the listener.
    awaitClose {
        busJob.cancel()
        guardedRegistration.cancel()
    }
}
