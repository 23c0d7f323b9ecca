/*
 * UI tests of voice calls. One side runs in MainActivity; the other is a Peer that drives
 * WebRtcSignalingManager and a WebRtcClient directly on the same Firestore and records each call
 * status its signalling reports. ring places a call from the caller's account and attaches the
 * caller's Peer. answer then relaunches the app as the callee, taps Answer, and waits until the
 * screen shows Connected and the Peer's connection is CONNECTED. Waits go through a waitUntil that
 * advances the main looper 50 ms per check, because signalling work runs on its timers. Each
 * signalling manager created is cleaned up after every test.
 */
package com.dorvefen.app.ui

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dorvefen.app.AppUiTest
import com.dorvefen.app.model.NotificationItem
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.newTestUser
import com.dorvefen.app.switchTestUser
import com.dorvefen.app.webrtc.WebRtcClient
import com.dorvefen.app.webrtc.WebRtcSignalingManager
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.webrtc.PeerConnection
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** Calls between two users: one side in MainActivity, the other played by the same signalling code the call screen runs. */
@RunWith(RobolectricTestRunner::class)
class CallFlowTest : AppUiTest() {
    /**
     * Every signalling manager that a Peer starts is kept here so closePeers can clean them all
     * up, even after a failing test.
     */
    private val peers = mutableListOf<WebRtcSignalingManager>()

    @After fun closePeers() = peers.forEach { it.cleanup() }

    /** The other phone: signalling and a peer connection for [callId], recording the call statuses it sees. */
    private inner class Peer(chatId: String, callId: String, isCaller: Boolean, otherId: String) {
        val client = WebRtcClient(false)
        /**
         * A CopyOnWriteArrayList lets signalling callbacks append statuses while the test thread
         * checks them.
         */
        val statuses = CopyOnWriteArrayList<String>()
        init {
            // Signalling starts in init, so a Peer is live as soon as it is constructed; statuses
            // are appended in the order they are reported.
            peers += WebRtcSignalingManager(repo.firestore, chatId, callId, isCaller, client, otherId).also { it.startSignaling { s -> statuses += s } }
        }
    }

    /** [caller]'s phone places a voice call to [callee] and waits for the answer. */
    private fun ring(caller: UserProfile, callee: UserProfile): Pair<String, Peer> {
        switchTestUser(repo, caller)
        // The direct chat id is derived from both uids, so both sides locate the same call
        // document.
        val chatId = repo.directChatIdFor(caller.id, callee.id)
        // startCall writes the call as whoever is signed in, which is why the switch to caller
        // comes first.
        val callId = runBlocking { repo.startCall(chatId, callee, "voice") }
        return callId to Peer(chatId, callId, true, callee.id)
    }

    /** Lets the main looper's timers (the signalling's ICE batches) run while waiting. */
    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(8_000) {
        // Each check advances the main looper by 50 ms so posted and delayed tasks run; the limit
        // is 8 s of rule time.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        condition()
    }

    /**
     * Overridden so every wait by text in these tests also runs the looper's timers.
     */
    override fun waitFor(text: String): SemanticsNodeInteraction {
        waitUntil { shown(text) }
        return nodes(text).onFirst()
    }

    /**
     * Reads the call's status straight from its document.
     */
    private fun callStatus(chatId: String, callId: String) =
        runBlocking { repo.callDocRef(chatId, callId).get().await().getString("status") }

    private fun answer(caller: UserProfile, callee: UserProfile): Peer {
        val (_, peer) = ring(caller, callee)
        openAppAs(callee)
        // The incoming-call screen shows the caller's name before Answer is tapped.
        waitFor(caller.displayName)
        waitFor("Answer").performClick()
        waitFor("Connected")
        // Both the callee's screen and the caller's peer connection must report connected before
        // the call counts as answered.
        waitUntil { peer.client.connectionState == PeerConnection.PeerConnectionState.CONNECTED }
        return peer
    }

    @Test
    fun anAnsweredCallConnectsBothAndEndsInBothCallLogs() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        val alicePhone = answer(alice, bob)
        // The callee hangs up, and the caller's Peer must then see the ended status.
        rule.onNode(hasContentDescription("End call")).performClick()
        waitUntil { "ended" in alicePhone.statuses }
        // The callee's Calls tab lists the caller; after relaunching as alice, hers lists bob.
        nodes("Calls").onFirst().performClick()
        waitFor(alice.displayName)

        openAppAs(alice)
        nodes("Calls").onFirst().performClick()
        waitFor(bob.displayName)
    }

    @Test
    fun aCallBackFromTheCallLogRingsConnectsAndHangsUp() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        // A first call puts bob in alice's call log; its id is kept so the call-back can be told
        // apart from it.
        val (firstCallId, _) = ring(alice, bob)
        openAppAs(alice)
        nodes("Calls").onFirst().performClick()
        waitFor(bob.displayName).performClick()
        waitFor("Voice Call").performClick()
        waitFor("Calling…")
        val chatId = repo.directChatIdFor(alice.id, bob.id)
        lateinit var callId: String
        // Polls call_history for a call with bob other than the first one; callId is set inside
        // the lambda, hence lateinit.
        waitUntil {
            val ids = runBlocking { repo.firestore.collection("call_history").whereArrayContains("participantIds", bob.id).get().await() }.documents.map { it.id }
            callId = ids.firstOrNull { it != firstCallId } ?: ""
            callId.isNotEmpty()
        }
        // Bob's phone acknowledges the ring, then answers.
        runBlocking { repo.callDocRef(chatId, callId).update("status", "ringing").await() }
        waitFor("Ringing ✓")
        // bob's Peer joins the existing call as the receiving side.
        val bobPhone = Peer(chatId, callId, false, alice.id)
        waitFor("Connected")
        waitUntil { bobPhone.client.connectionState == PeerConnection.PeerConnectionState.CONNECTED }
        rule.onNode(hasContentDescription("End call")).performClick()
        waitUntil { "ended" in bobPhone.statuses }
        // After hang-up the call screen is gone.
        assertFalse(shown("End call"))
    }

    @Test
    fun aFriendFoundInExploreFromNewCallIsCalled() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        openAppAs(alice)
        nodes("Calls").onFirst().performClick()
        waitFor("New Call").performClick()
        waitFor("Search by @username or name...")
        // Bob's username goes into the only text field on the search screen.
        rule.onNode(hasSetTextAction()).performTextInput(bob.username)
        waitFor("Voice Call").performClick()
        waitFor("Calling…")
        waitUntil {
            // Placing the call leaves exactly one call notification for bob.
            runBlocking { repo.firestore.collection("users").document(bob.id).collection("notifications").whereEqualTo("type", "call").get().await().size() } == 1
        }
    }

    @Test
    fun aDeclinedCallEndsAsRejected() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        val (callId, alicePhone) = ring(alice, bob)
        openAppAs(bob)
        // Declining on bob's incoming screen reaches alice's Peer as rejected, and the call
        // document stores the same status.
        waitFor("Decline").performClick()
        waitUntil { "rejected" in alicePhone.statuses }
        assertEquals("rejected", callStatus(repo.directChatIdFor(alice.id, bob.id), callId))
        assertFalse(shown("End call"))
    }

    @Test
    fun aCallToSomeoneAlreadyInACallEndsAsBusy() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        val cara = newTestUser(repo, "Cara")
        answer(alice, bob)
        // Cara's phone rings Bob while he talks to Alice.
        val chatId = repo.directChatIdFor(cara.id, bob.id)
        // nanoTime makes the call id unique within the run.
        val callId = "call_cara_${System.nanoTime()}"
        runBlocking {
            // The call document and bob's notification are written directly, as cara's phone would
            // write them when placing a call.
            repo.callDocRef(chatId, callId).set(mapOf("status" to "calling", "callerId" to cara.id, "receiverId" to bob.id)).await()
            repo.firestore.collection("users").document(bob.id).collection("notifications").document(callId)
                .set(NotificationItem(id = callId, senderId = cara.id, senderName = cara.displayName, chatId = chatId, callId = callId, type = "call")).await()
        }
        // bob's app is already in a call, so it marks the new call busy instead of offering
        // Answer, and stays connected with alice.
        waitUntil { callStatus(chatId, callId) == "busy" }
        assertFalse(shown("Answer"))
        waitFor("Connected")
    }

    @Test
    fun aGroupCallRingsTheMembersPickedInTheSetupDialog() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        val cara = newTestUser(repo, "Cara")
        switchTestUser(repo, alice)
        // The group is created while signed in as alice, with bob and cara as members.
        val group = runBlocking { repo.createGroupChat(title = "Band ${System.nanoTime()}", memberProfiles = listOf(bob, cara)) }
        openAppAs(alice)
        waitFor(group.groupName).performClick()
        waitFor("Voice Call").performClick()
        // The setup dialog starts with both members ticked, hence Ring (2).
        waitFor("Ring (2)")
        // Tapping cara's entry, found by her email, unticks her.
        waitFor(cara.email).performClick()
        // Another member's profile changing while the dialog is open keeps Cara unticked.
        runBlocking {
            // Changing bob's email and reloading the directory refreshes the dialog's list, and
            // cara must stay unticked, so the count stays at one.
            repo.firestore.collection("users").document(bob.id).update("email", "new_${bob.email}").await()
            repo.refreshUsersDirectory(true)
        }
        waitFor("new_${bob.email}")
        waitFor("Ring (1)").performClick()
        waitFor("Calling…")
        fun rings(uid: String) = runBlocking {
            repo.firestore.collection("users").document(uid).collection("notifications").whereEqualTo("type", "call").get().await().size()
        }
        // Only bob receives a ring; cara gets none.
        waitUntil { rings(bob.id) == 1 }
        assertEquals(0, rings(cara.id))
    }

    @Test
    fun aContactWhoBlockedMeCannotBeCalledFromTheCallLog() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        // This earlier call puts bob in alice's call log so he can be picked there.
        ring(alice, bob)
        // bob blocks alice through the stored blockedUsers field.
        runBlocking { repo.firestore.collection("users").document(bob.id).update("blockedUsers", listOf(alice.id)).await() }
        openAppAs(alice)
        nodes("Calls").onFirst().performClick()
        waitFor(bob.displayName).performClick()
        waitFor("Voice Call").performClick()
        // The app refuses with a toast instead of starting the call.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Call unavailable for blocked contact" }
        val calls = runBlocking { repo.firestore.collection("call_history").whereArrayContains("participantIds", alice.id).get().await() }
        // call_history still holds only the first call, so no new call was written.
        assertEquals(1, calls.size())
        assertFalse(shown("End call"))
    }
}
