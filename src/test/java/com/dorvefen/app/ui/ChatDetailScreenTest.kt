/*
 * Drives the open chat screen of MainActivity under Robolectric, with two or three test users
 * taking turns on one device. openChatAs closes the running activity, switches the repository
 * user, makes sure the direct chat exists and launches MainActivity again before opening that
 * chat. Whatever one user sees of another's action therefore has to come from the shared Firestore
 * data, not from a screen left over from the previous user. The helpers wrap Compose lookups in
 * five-second waits, so each step first waits for its text to appear or disappear and only then
 * acts.
 */
package com.dorvefen.app.ui

import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.dorvefen.app.AppUiTest
import com.dorvefen.app.MainActivity
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.newTestUser
import com.dorvefen.app.switchTestUser
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/** The open chat of MainActivity, each user signed in on "their own phone" in turn. */
@RunWith(RobolectricTestRunner::class)
class ChatDetailScreenTest : AppUiTest() {
    /** Starts MainActivity as [user] with an empty local store and opens the chat with [peer]. */
    private fun openChatAs(user: UserProfile, peer: UserProfile) {
        // The previous user's activity is closed before the switch, so the next launch starts
        // under the new sign-in. On the first call scenario is null and nothing is closed.
        scenario?.close()
        switchTestUser(repo, user)
        // The chat is created for the signed-in user, so the peer's name is in the chat list for
        // the tap below.
        runBlocking { repo.createOrGetDirectChat(peer) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor(peer.displayName).performClick()
        // The Back description marks the chat screen as open before the caller goes on.
        waitFor("Back")
    }

    /**
     * Counts the matching nodes at this moment, without waiting. It is used inside the waits and
     * in direct assertions.
     */
    private fun count(text: String) = nodes(text).fetchSemanticsNodes().size
    private fun waitFor(text: String, n: Int): SemanticsNodeInteraction {
        // Polls until at least n nodes match, then returns the first of them. With n = 2 it needs
        // the text twice on screen. A timeout after 5,000 ms fails the test.
        rule.waitUntil(5_000) { count(text) >= n }
        return nodes(text).onFirst()
    }
    private fun waitGone(text: String) = rule.waitUntil(5_000) { count(text) == 0 }

    private fun send(text: String) {
        waitFor("Message").performTextInput(text)
        // Send is matched by content description, and onFirst picks one if several carry it.
        rule.onAllNodes(hasContentDescription("Send")).onFirst().performClick()
        waitFor(text)
    }

    /** Taps a message and picks an action of its sheet. */
    private fun onMessage(text: String, action: String) {
        waitFor(text).performClick()
        waitFor(action).performClick()
        // Read aloud is an entry of the message sheet, so its absence shows that the sheet has
        // closed before the next step.
        waitGone("Read aloud")
    }

    private fun select(text: String, action: String) {
        // A long press selects the message. The action is then looked up by content description
        // rather than by text.
        waitFor(text).performTouchInput { longClick() }
        rule.onAllNodes(hasContentDescription(action)).onFirst().performClick()
    }

    /**
     * Each poll first lets Compose go idle, so a toast posted by the last click is in place. Only
     * the text of the latest toast is compared.
     */
    private fun toastSays(text: String) = rule.waitUntil(5_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun replyReactionEditAndPinShowOnTheOtherSideAndTheStarStaysMine() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        openChatAs(alice, bob)
        send("hi bob")

        openChatAs(bob, alice)
        waitFor("hi bob")
        // Bob reacts with a thumbs-up and then replies, so his reply quotes "hi bob".
        onMessage("hi bob", "👍")
        onMessage("hi bob", "Reply")
        send("hello alice")

        openChatAs(alice, bob)
        waitFor("hello alice")
        waitFor("👍")
        // Two nodes show "hi bob": the original message and the quote inside Bob's reply.
        assertEquals(2, count("hi bob"))
        onMessage("hi bob", "Edit")
        // Edit puts the old text into the composer. The input is the one node that has both that
        // text and a set-text action, and it is cleared before the new text is sent.
        rule.onNode(hasText("hi bob") and androidx.compose.ui.test.hasSetTextAction()).performTextClearance()
        send("hi bob!")
        onMessage("hi bob!", "Pin")
        onMessage("hello alice", "Star")
        // "Starred" appears only after Alice stars Bob's reply.
        waitFor("Starred")

        openChatAs(bob, alice)
        waitFor("hi bob!")
        waitFor("Edited")
        waitFor("Pinned")
        // Stars belong to each user, so Bob sees the edit and the pin but no "Starred" label.
        assertEquals(0, count("Starred"))

        openChatAs(alice, bob)
        waitFor("Starred")
        waitFor("More options").performClick()
        waitFor("Starred messages").performClick()
        // With the Starred messages view open, at least two nodes must show the starred reply.
        waitFor("hello alice", 2)
    }

    @Test
    fun deleteForEveryoneRemovesForBothAndDeleteForMeOnlyForMe() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        openChatAs(alice, bob)
        send("first one")
        send("second one")
        select("first one", "Delete")
        // "Delete for everyone" removes the text on both sides. Bob gets a deleted placeholder in
        // its place.
        waitFor("Delete for everyone").performClick()
        waitGone("first one")
        select("second one", "Delete")
        // "Delete for me" hides the message only on Alice's screen.
        waitFor("Delete for me").performClick()
        waitGone("second one")

        openChatAs(bob, alice)
        waitFor("second one")
        waitFor("🚫 This message was deleted")
        // Bob still has "second one" and sees the placeholder where "first one" was.
        assertEquals(0, count("first one"))
    }

    @Test
    fun forwardPutsACopyInThePickedChat() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        val cara = newTestUser(repo, "Cara")
        // The chat with Cara is created while Alice is signed in, so Cara shows up as a forward
        // target.
        runBlocking { auth.signInWithEmailAndPassword(alice.email, "secret123").await(); repo.createOrGetDirectChat(cara) }
        openChatAs(alice, bob)
        send("pass it on")
        select("pass it on", "Forward")
        waitFor(cara.displayName).performClick()
        // The toast names the number of forwarded messages, here 1.
        toastSays("Forwarded 1 message(s) to ${cara.displayName}")

        openChatAs(cara, alice)
        waitFor("pass it on")
    }

    @Test
    fun theChatMenuSetsTheTimerAndTheThemeAndClearsTheChat() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        openChatAs(alice, bob)
        waitFor("More options").performClick()
        waitFor("Disappearing messages").performClick()
        waitFor("24 hours").performClick()
        toastSays("Disappearing timer set to 24 hours")
        send("short lived")
        waitFor("More options").performClick()
        waitFor("Chat theme").performClick()
        waitFor("Ocean").performClick()
        toastSays("Theme set to Ocean")
        // directChatIdFor builds the document id from both user ids, so this reads the same
        // document the screen wrote.
        val chatRef = repo.firestore.collection("chats").document(repo.directChatIdFor(alice.id, bob.id))
        val chat = runBlocking { chatRef.get().await() }
        assertEquals("24 hours", chat.getString("disappearingTimer"))
        // The Ocean theme is stored as its colour value in wallpaperColor.
        assertEquals("#D6EAF8", chat.getString("wallpaperColor"))
        val sent = runBlocking { chatRef.collection("messages").whereEqualTo("text", "short lived").get().await() }.documents.single()
        // 86,000,000 ms is about 23.9 hours, a little under the 86,400,000 ms of 24 hours. An
        // expiry set 24 hours after sending passes even after the time the test has taken.
        assertTrue(sent.getLong("expiresAtMs")!! > System.currentTimeMillis() + 86_000_000L)

        waitFor("More options").performClick()
        waitFor("Clear chat").performClick()
        waitGone("short lived")
    }

    @Test
    fun aBlockedContactCannotBeCalledFromEitherSide() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        openChatAs(alice, bob)
        waitFor("More options").performClick()
        waitFor("Block contact").performClick()
        waitFor("You blocked this contact")
        // While the contact is blocked, a call tap is refused with a toast instead of starting a
        // call.
        rule.onAllNodes(hasContentDescription("Voice Call")).onFirst().performClick()
        toastSays("Unblock contact to call")
        // The block is written to Bob's own user document, as a blockedByUsers list holding only
        // Alice's id.
        assertTrue(runBlocking { repo.firestore.collection("users").document(bob.id).get().await() }.get("blockedByUsers") == listOf(alice.id))

        openChatAs(bob, alice)
        waitFor("You can't message this contact")
        // Bob's side shows the blocked banner and refuses a video call with the same toast.
        rule.onAllNodes(hasContentDescription("Video Call")).onFirst().performClick()
        toastSays("Unblock contact to call")
    }

    @Test
    fun readAloudStartsANewEngineAfterOneFailedToStart() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        openChatAs(alice, bob)
        send("hello there")
        onMessage("hello there", "Read aloud")
        val failed = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Read aloud builds a TextToSpeech engine. Firing its shadow's init listener with ERROR
        // makes that engine fail to start.
        shadowOf(failed).onInitListener.onInit(TextToSpeech.ERROR)
        onMessage("hello there", "Read aloud")
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // A second Read aloud must build a new engine rather than reuse the failed one.
        assertNotSame(failed, engine)
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        // The text asked for before initialisation is spoken once the new engine reports SUCCESS.
        assertEquals("hello there", shadowOf(engine).lastSpokenText)
    }
}
