/*
 * Robolectric tests that feed data messages straight into the messaging service's
 * onMessageReceived. They then check the shadow NotificationManager, fire notification actions
 * through their PendingIntents and look in Firestore for the writes those actions cause.
 * aliceWritesToBob builds the shared scene: two fresh users, a direct chat holding Alice's "hi
 * bob", and Bob signed in with the app marked as not in the foreground. Work that finishes later
 * is awaited with until, which polls a check while draining the main looper, or with waitFor on
 * Compose nodes. @After closes any launched activity and signs out so the next test starts clean.
 */
package com.dorvefen.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.NotificationItem
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.service.DorvefenCallService
import com.dorvefen.app.service.DorvefenFirebaseMessagingService
import com.dorvefen.app.util.NotificationHelper
import com.dorvefen.app.util.QrCodeHelper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** Pushes, the background service, the notifications' actions and the in-app banner. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    /**
     * An empty rule, because openApp starts the activity through ActivityScenario; the rule is
     * only used to find and drive nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val repo by lazy { DorvefenRepository(ctx) }
    /**
     * A getter, so each use takes the shadow of the current NotificationManager.
     */
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() {
        scenario?.close()
        FirebaseAuth.getInstance().signOut()
    }

    /** Alice writes "hi bob" to Bob; Bob is then signed in, the app in the background. */
    private fun aliceWritesToBob(bob: UserProfile = newTestUser(repo, "Bob")): Triple<UserProfile, UserProfile, Chat> {
        // Alice is signed in to create the chat and send the message; then the session switches to
        // Bob, the recipient every push is aimed at.
        val alice = newTestUser(repo, "Alice")
        switchTestUser(repo, alice)
        val chat = runBlocking { repo.createOrGetDirectChat(bob).also { repo.sendMessage(it.id, "hi bob", alice.displayName) } }
        switchTestUser(repo, bob)
        // Every push in these tests arrives while the app counts as not in the foreground.
        NotificationHelper.setAppInForeground(false)
        return Triple(alice, bob, chat)
    }

    private fun push(vararg data: Pair<String, String>) {
        // A fresh service instance is created for each push, and draining the looper afterwards
        // runs the main-thread work it posted before anything is checked.
        val service = Robolectric.buildService(DorvefenFirebaseMessagingService::class.java).create().get()
        // Only the data map matters here; the builder's address string is just the message's
        // required target.
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each message push gets a new random messageId and the current time as createdAtMs, so
     * repeated pushes are never the same message.
     */
    private fun messagePush(from: UserProfile, chat: Chat) = push("type" to "message", "chatId" to chat.id, "messageId" to "m" + UUID.randomUUID(),
        "senderId" to from.id, "senderName" to from.displayName, "body" to "hi bob", "createdAtMs" to System.currentTimeMillis().toString())

    /**
     * Matches a notification by its exact EXTRA_TEXT and gives null when none matches.
     */
    private fun shown(text: String): Notification? =
        nm.allNotifications.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == text }

    /**
     * Polls for up to 5 000 ms, draining the main looper and sleeping 50 ms between checks, then
     * throws an AssertionError naming what it waited for.
     */
    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * Reads every message in the chat; with senderName null any name matches, otherwise it must be
     * equal.
     */
    private fun chatHas(chatId: String, text: String, senderId: String, senderName: String? = null) = runBlocking {
        repo.firestore.collection("chats").document(chatId).collection("messages").get().await()
            .documents.any { it.getString("text") == text && it.getString("senderId") == senderId && (senderName == null || it.getString("senderName") == senderName) }
    }

    private fun openApp(intent: Intent? = null) {
        // With an intent, such as a notification's saved intent or a deep link, the activity
        // starts with it instead of the default launch intent.
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
    }

    /**
     * A node counts when either its text or its content description matches.
     */
    private fun waitFor(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun aMessagePushShowsANotificationWhoseReplyArrivesInTheChat() {
        val (alice, bob, chat) = aliceWritesToBob()
        messagePush(alice, chat)
        // single fails if there is not exactly one Reply action, and the reply's result key is
        // checked next.
        val reply = shown("hi bob")!!.actions.single { it.title == "Reply" }
        assertEquals("key_text_reply", reply.remoteInputs.single().resultKey)

        val fill = Intent()
        // Builds the fill-in intent the system would send after the user types "hi alice"; the
        // bundle key has to equal the resultKey checked above.
        RemoteInput.addResultsToIntent(reply.remoteInputs, fill, Bundle().apply { putCharSequence("key_text_reply", "hi alice") })
        // Sending with the fill-in intent merges the typed reply into the action's PendingIntent,
        // and the reply must then show up in the chat as Bob's message.
        reply.actionIntent.send(ctx, 0, fill)
        until("the reply in the chat") { chatHas(chat.id, "hi alice", bob.id) }
    }

    @Test
    fun aCallPushRingsAndItsDeclineMarksTheCallRejected() {
        val (alice, _, chat) = aliceWritesToBob()
        val callId = "call_" + UUID.randomUUID()
        // callType "video" makes the notification read "Incoming video call", and it must be in
        // the call category.
        push("type" to "call", "chatId" to chat.id, "callId" to callId, "senderId" to alice.id, "senderName" to alice.displayName,
            "callType" to "video", "createdAtMs" to System.currentTimeMillis().toString())
        val call = shown("Incoming video call")!!
        assertEquals(Notification.CATEGORY_CALL, call.category)

        // Declining has to mark the call document rejected and remove every call-category
        // notification.
        call.actions.single { it.title == "Decline" }.actionIntent.send()
        until("the call rejected") {
            runBlocking { repo.firestore.collection("chats").document(chat.id).collection("calls").document(callId).get().await() }
                .getString("status") == "rejected"
        }
        assertTrue(nm.allNotifications.none { it.category == Notification.CATEGORY_CALL })
    }

    @Test
    fun aCallEndedPushTakesTheCallNotificationAway() {
        val (alice, _, chat) = aliceWritesToBob()
        val callId = "call_" + UUID.randomUUID()
        // With no callType the push counts as a voice call, and the matching call_ended push for
        // the same callId removes it.
        push("type" to "call", "chatId" to chat.id, "callId" to callId, "senderId" to alice.id, "createdAtMs" to System.currentTimeMillis().toString())
        assertTrue(shown("Incoming voice call") != null)
        push("type" to "call_ended", "chatId" to chat.id, "callId" to callId, "senderId" to alice.id)
        assertEquals(null, shown("Incoming voice call"))
    }

    @Test
    fun aSelfSentOrStaleCallPushShowsNothing() {
        val (alice, bob, chat) = aliceWritesToBob()
        // The first call push claims Bob, the receiving user, as its sender, and the second has a
        // createdAtMs 30 000 ms old; neither may post anything.
        push("type" to "call", "chatId" to chat.id, "callId" to "c1" + UUID.randomUUID(), "senderId" to bob.id,
            "createdAtMs" to System.currentTimeMillis().toString())
        push("type" to "call", "chatId" to chat.id, "callId" to "c2" + UUID.randomUUID(), "senderId" to alice.id,
            "createdAtMs" to (System.currentTimeMillis() - 30_000).toString())
        assertEquals(0, nm.allNotifications.size)
    }

    @Test
    fun aMutedChatsPushShowsNothing() {
        val (alice, _, chat) = aliceWritesToBob()
        // The chats are synced before the mute is set, and a later message push for that chat must
        // show no notification.
        runBlocking { repo.syncChatsAndHistory(); repo.setChatMuted(chat.id, true) }
        messagePush(alice, chat)
        assertEquals(null, shown("hi bob"))
    }

    @Test
    fun aNewTokenIsStoredOnTheUser() {
        val (_, bob, _) = aliceWritesToBob()
        val token = "token-" + UUID.randomUUID()
        // Calls onNewToken directly; the token then has to appear as fcmToken on Bob's user
        // document.
        Robolectric.buildService(DorvefenFirebaseMessagingService::class.java).create().get().onNewToken(token)
        until("the token on the user") {
            runBlocking { repo.firestore.collection("users").document(bob.id).get().await() }.getString("fcmToken") == token
        }
    }

    @Test
    fun aNotificationTapOpensItsChat() {
        val (alice, _, chat) = aliceWritesToBob()
        messagePush(alice, chat)
        // savedIntent is the intent the notification's tap would start; launching it has to land
        // on the chat, with Back and the message shown.
        openApp(shadowOf(shown("hi bob")!!.contentIntent).savedIntent)
        waitFor("Back")
        waitFor("hi bob")
    }

    @Test
    fun aCardLinkOpensThatUsersProfile() {
        val (alice, _, _) = aliceWritesToBob()
        // A VIEW intent carrying Alice's card web URL and pinned to MainActivity; her profile
        // shows "@username" with her about text on the next line.
        openApp(Intent(Intent.ACTION_VIEW, Uri.parse(QrCodeHelper.buildUserCardWebUrl(alice.id, alice.username))).setClass(ctx, MainActivity::class.java))
        waitFor("@${alice.username}\n${alice.about}")
    }

    @Test
    fun theCallServiceRunsWhileSignedInAndNotifiesTheFeedsMessages() {
        switchTestUser(repo, newTestUser(repo, "Cara"))
        openApp()
        // Each nextStartedService call takes the next entry from Robolectric's queue of started
        // services, so polling goes past other services until this one appears.
        until("the service started") { shadowOf(ctx).nextStartedService?.component?.className == DorvefenCallService::class.java.name }
        waitFor("More options")
        rule.onNode(hasContentDescription("More options")).performClick()
        waitFor("Sign out")
        rule.onNode(hasText("Sign out")).performClick()
        // Signing out has to stop the same service.
        until("the service stopped") { shadowOf(ctx).nextStoppedService?.component?.className == DorvefenCallService::class.java.name }
        // The activity is closed, so the second half runs with no activity open.
        scenario?.close()
        scenario = null

        // Bob's feed holds Alice's unread message and her ringing call: the service shows both while the app is away.
        val (alice, bob, chat) = aliceWritesToBob()
        val callId = "call_" + UUID.randomUUID()
        runBlocking {
            // A ringing call document plus a call-type entry in Bob's notifications collection let
            // the service show an incoming call without any push.
            repo.firestore.collection("chats").document(chat.id).collection("calls").document(callId).set(mapOf("status" to "ringing")).await()
            repo.firestore.collection("users").document(bob.id).collection("notifications").document(callId)
                .set(NotificationItem(id = callId, senderId = alice.id, senderName = alice.displayName, chatId = chat.id, callId = callId, type = "call")).await()
        }
        // create() runs the service's onCreate; destroy sits in finally so the service is torn
        // down even when the wait times out.
        val service = Robolectric.buildService(DorvefenCallService::class.java).create()
        try {
            until("the message and call notifications") { shown("hi bob") != null && shown("Incoming voice call") != null }
        } finally {
            service.destroy()
        }
    }

    @Test
    fun theInAppBannerOpensTheChatAndSendsAReply() {
        val (alice, bob, chat) = aliceWritesToBob()
        openApp()
        waitFor("Send reply")
        // The last node with the text Reply is used, since more than one node can carry it.
        rule.onAllNodes(hasText("Reply")).onLast().performTextInput("on my way")
        rule.onAllNodes(hasContentDescription("Send reply")).onLast().performClick()
        until("the banner's reply in the chat") { chatHas(chat.id, "on my way", bob.id) }
        // After the reply is sent, the banner and its Send reply button go away.
        rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("Send reply")).fetchSemanticsNodes().isEmpty() }

        // Second half: a new message from Alice while Bob's activity is closed, and no banner may
        // show once Bob opens that chat.
        scenario?.close()
        switchTestUser(repo, alice)
        runBlocking { repo.sendMessage(chat.id, "see you", alice.displayName) }
        switchTestUser(repo, bob)
        openApp()
        waitFor("see you")
        // The last node with Alice's display name is tapped to open her chat from the list.
        rule.onAllNodes(hasText(alice.displayName)).onLast().performClick()
        waitFor("Back")
        rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("Send reply")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aBannerReplyGoesOutUnderTheNameTheUserRegistered() {
        // Six UUID characters keep this test's e-mail, username and display name unique.
        val tag = UUID.randomUUID().toString().take(6)
        val registered = runBlocking { repo.registerWithEmail("bob_$tag@example.com", "secret123", "bob$tag", "Bob $tag") }
        val (_, bob, chat) = aliceWritesToBob(registered)
        openApp()
        waitFor("Send reply")
        rule.onAllNodes(hasText("Reply")).onLast().performTextInput("on my way")
        rule.onAllNodes(hasContentDescription("Send reply")).onLast().performClick()
        // The reply has to carry the display name Bob registered with, "Bob <tag>", and not just
        // his id.
        until("the reply under Bob's name") { chatHas(chat.id, "on my way", bob.id, "Bob $tag") }
    }
}
