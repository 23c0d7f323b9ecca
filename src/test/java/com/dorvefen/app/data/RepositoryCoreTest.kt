/*
 * Integration tests of DorvefenRepository's core paths on the in-memory Firestore: delivery and
 * read receipts across two accounts, the write and read quota shields, channel feeds, id
 * validation, and typing and presence over a local relay server. The tests alternate accounts with
 * switchTestUser, so each side sees the other's writes only through the backend. Waiting uses
 * withTimeout around a flow's first matching emission, or a polling loop for state that has no
 * flow. The quota shields are static on DorvefenRepository, so the tests that turn one on clear it
 * again.
 */
package com.dorvefen.app.data

import androidx.test.core.app.ApplicationProvider
import com.dorvefen.app.model.AppGlobalConfig
import com.dorvefen.app.model.ChannelPost
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.newTestUser
import com.dorvefen.app.switchTestUser
import com.dorvefen.relay.RelayServer
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestoreException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Two users of the app on the shared in-memory Firestore, switching the signed-in account. */
@RunWith(RobolectricTestRunner::class)
class RepositoryCoreTest {
    private val repo by lazy { DorvefenRepository(ApplicationProvider.getApplicationContext()) }

    private fun newUser(name: String) = newTestUser(repo, name)
    private fun switchTo(user: UserProfile) = switchTestUser(repo, user)

    /**
     * Polls cond every 20 ms for up to 15 s and fails naming what was awaited. It is used for
     * fields written in the background that have no flow to await.
     */
    private suspend fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
            kotlinx.coroutines.delay(20)
        }
    }

    @Test
    fun aMessageReachesTheOtherUserAndComesBackDeliveredAndRead() = runBlocking {
        val alice = newUser("Alice")
        val bob = newUser("Bob")
        switchTo(alice)
        val chat = repo.createOrGetDirectChat(bob)
        // A true result means the message was written to the backend; compare the false result
        // while the write shield is on.
        assertTrue(repo.sendMessage(chat.id, "hi bob", "Alice"))

        switchTo(bob)
        val bobChats = withTimeout(15_000) { repo.chatsFlow.first { list -> list.any { it.id == chat.id } } }
        // The chat summary's lastMessage carries the new text as well as the message itself.
        assertEquals("hi bob", bobChats.first { it.id == chat.id }.lastMessage)
        val received = withTimeout(15_000) { repo.messagesFlow(chat.id).first { it.isNotEmpty() } }
        assertEquals("hi bob", received.single().text)
        // Opening the messages marks them delivered in the background; read comes after that.
        val sent = repo.firestore.collection("chats").document(chat.id).collection("messages")
        // The nested runBlocking is needed because cond is a plain lambda; each poll rereads the
        // single message document.
        waitUntil("delivered mark") { runBlocking { sent.get().await() }.documents.single().getString("status") == "delivered" }
        // Read is only marked after delivered has been seen, following the order in which a status
        // advances.
        repo.markMessagesAsRead(chat.id)

        switchTo(alice)
        val mine = withTimeout(15_000) { repo.messagesFlow(chat.id).first { list -> list.any { it.status == "read" } } }
        // The sender's copy of the message lists the reader's uid in readBy.
        assertTrue(bob.id in mine.single().readBy)
    }

    @Test
    fun messagesDeliveredMarksTheOthersMessagesOnly() = runBlocking {
        val alice = newUser("Alice")
        val bob = newUser("Bob")
        switchTo(alice)
        val chat = repo.createOrGetDirectChat(bob)
        repo.sendMessage(chat.id, "one", "Alice")
        // The sender's own message stays "sent", because marking delivered skips the current
        // user's messages.
        repo.markMessagesAsDelivered(chat.id)
        val own = repo.firestore.collection("chats").document(chat.id).collection("messages").get().await()
        assertEquals("sent", own.documents.single().getString("status"))

        switchTo(bob)
        repo.markMessagesAsDelivered(chat.id)
        val after = repo.firestore.collection("chats").document(chat.id).collection("messages").get().await()
        assertEquals("delivered", after.documents.single().getString("status"))
        // The chat document's lastMessageStatus follows the message status.
        assertEquals("delivered", repo.firestore.collection("chats").document(chat.id).get().await().getString("lastMessageStatus"))
    }

    @Test
    fun aMessageQueuedWhileWritesAreShieldedIsFlushedLater() = runBlocking {
        val alice = newUser("Alice")
        val bob = newUser("Bob")
        switchTo(alice)
        val chat = repo.createOrGetDirectChat(bob)
        // The shield is static, so it affects every repository instance until it is cleared.
        DorvefenRepository.activateWriteQuotaShield(FirebaseFirestoreException("quota", FirebaseFirestoreException.Code.RESOURCE_EXHAUSTED))
        // While shielded, sendMessage returns false and writes nothing; exactly one pending op is
        // queued in the local store instead.
        assertFalse(repo.sendMessage(chat.id, "later", "Alice"))
        val messages = repo.firestore.collection("chats").document(chat.id).collection("messages")
        assertTrue(messages.get().await().isEmpty)
        assertEquals(1, repo.localStore.getPendingOps().size)

        DorvefenRepository.clearWriteQuotaShield()
        // Once the shield is cleared, flushPendingOps replays the queue, writes the message and
        // empties the queue.
        repo.flushPendingOps()
        assertEquals("later", messages.get().await().documents.single().getString("text"))
        assertTrue(repo.localStore.getPendingOps().isEmpty())
    }

    @Test
    fun authReadsShortCircuitToTheCacheWhileTheQuotaShieldIsOn() = runBlocking {
        val alice = newUser("Alice")
        val ref = repo.firestore.collection("users").document(alice.id)
        // Unlike the write shield, this read shield takes a context; it is cleared in finally so
        // later tests read normally.
        DorvefenRepository.activateQuotaShield(repo.context, FirebaseFirestoreException("quota", FirebaseFirestoreException.Code.RESOURCE_EXHAUSTED))
        try {
            // With allowCacheShortcut set, the fetch answers from the cache, and the result
            // reports hitQuota and not fromServer.
            val shielded = repo.fetchAuthDocument(ref, 1_000L, allowCacheShortcut = true)
            assertTrue(shielded.hitQuota)
            assertFalse(shielded.fromServer)
            // Sign-up checks may not be answered from the cache while backing off.
            assertTrue(repo.fetchAuthDocument(ref, 1_000L, false, admitShortCircuitInBackoff = false).fromServer)
        } finally {
            DorvefenRepository.clearQuotaShield(repo.context)
        }
        // With the shield cleared, the same fetch reaches the server.
        assertTrue(repo.fetchAuthDocument(ref, 1_000L, false).fromServer)
    }

    @Test
    fun aChannelsNewestPostsReachTheFeedAndTheOfflineCache() = runBlocking {
        switchTo(newUser("Alice"))
        val channel = repo.firestore.collection("channels").document()
        // Sixty-one posts with timestamps one second apart make post 61 the newest, with no ties
        // in the ordering.
        val posts = (1..61).map { ChannelPost(id = "p$it", channelId = channel.id, text = "post $it", timestamp = Timestamp(1_700_000_000L + it, 0)) }
        posts.forEach { channel.collection("posts").document(it.id).set(it).await() }
        val feed = withTimeout(5_000) { repo.channelPostsFlow(channel.id).first { list -> list.any { it.text == "post 61" } } }
        // The feed holds the newest 50 posts, oldest first: 61 − 12 + 1 = 50, from post 12 to post
        // 61.
        assertEquals(listOf("post 12", "post 61"), listOf(feed.first().text, feed.last().text))
        // Past its 60 rows the local cache still gives the newest posts, in time order.
        repo.localStore.upsertChannelPosts(posts)
        assertEquals("post 61", repo.localStore.getChannelPosts(channel.id).last().text)
    }

    @Test
    fun blankOrInvalidChatIdsAreRefused() = runBlocking {
        switchTo(newUser("Alice"))
        // A blank id and an id containing a slash, which Firestore reads as a path separator, are
        // both refused before any write.
        assertFalse(repo.sendMessage("", "x", "Alice"))
        assertFalse(repo.sendMessage("a/b", "x", "Alice"))
        // A blank id makes messagesFlow emit an empty list rather than fail.
        assertTrue(withTimeout(15_000) { repo.messagesFlow("").first() }.isEmpty())
        // A direct chat id splits into its two uids, while an id without the direct_ prefix yields
        // an empty list.
        assertEquals(listOf("u1", "u2"), repo.extractParticipantsFromDirectChatId("direct_u1_u2", "u2"))
        assertTrue(repo.extractParticipantsFromDirectChatId("group_x", "u2").isEmpty())
    }

    @Test
    fun typingAndPresencePassThroughTheRelay() = runBlocking {
        // Port 0 lets the server pick a free port, which start returns.
        val server = RelayServer(0)
        val port = server.start()
        try {
            val alice = newUser("Alice")
            val bob = newUser("Bob")
            switchTo(alice)
            // The relay URL is read from the locally stored app config, which is where
            // ensureRelayConnected connects.
            repo.localStore.saveAppConfig(AppGlobalConfig(relayServerUrl = "http://127.0.0.1:$port/ws"))
            val chat = repo.createOrGetDirectChat(bob)
            // Bob's phone: the app's relay client of his own
            val bobFrames = LinkedBlockingQueue<Pair<String, JSONObject>>()
            // A separate client plays bob's phone, queuing each frame it receives as a type and
            // JSON pair.
            val bobClient = DorvefenRelayClient { type, frame -> bobFrames.add(type to frame) }
            bobClient.connect("http://127.0.0.1:$port/ws", bob.id, foregroundOnline = true)
            repo.ensureRelayConnected()
            waitUntil("both relay clients connected") { repo.core.relayClient.isConnected() && bobClient.isConnected() }

            repo.setTypingStatus(chat.id, true)
            // Takes frames one at a time, waiting up to 15 s for each, and skips other types until
            // a typing frame arrives. A null poll ends the sequence, so first() then throws.
            val typing = generateSequence { bobFrames.poll(15, TimeUnit.SECONDS) }.first { it.first == "typing" }.second
            assertEquals(alice.id, typing.getString("fromUid"))
            assertTrue(typing.getBoolean("isTyping"))

            // Bob types back; Alice's chat list shows it, and Bob shows online to her.
            repo.core.relayClient.subscribePresence(listOf(bob.id), true)
            bobClient.sendTyping(chat.id, listOf(alice.id), true)
            val list = withTimeout(15_000) { repo.chatsFlow.first { l -> l.any { bob.id in it.typingUsers } } } // typing shown in the list
            assertTrue(list.isNotEmpty())
            waitUntil("bob online by relay presence") { repo.core.relayPresence[bob.id]?.first == true }
            // mergeWithRelayPresence overlays the relay's online flag on the stored profile.
            assertTrue(repo.mergeWithRelayPresence(bob.id, bob).isOnline)
            bobClient.disconnect()
        } finally {
            // Disconnecting and stopping the server in finally releases the port even when an
            // assertion fails.
            repo.core.relayClient.disconnect()
            server.stop()
        }
    }
}
