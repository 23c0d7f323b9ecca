/*
 * Drives MainActivity through Compose UI tests on Robolectric to check the study hub, the AI
 * helper, the support chat's replies, the verified-user gift and the tappable bubble overlay. Each
 * test signs in a fresh user from newTestUser and checks the screen by waiting for text or content
 * descriptions. Most tests reach their screen through the top bar's overflow menu. Several tests
 * change shared state, the global_config document and FirebaseAIService.reachable, and the @After
 * method puts both back. The bubble test compares pixels of drawn windows, so it moves the Compose
 * clock by hand.
 */
package com.dorvefen.app.ui

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.dorvefen.app.AppUiTest
import com.dorvefen.app.drawWindow
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.newTestUser
import com.dorvefen.app.switchTestUser
import com.dorvefen.app.ui.components.BubbleSimulationHolder
import com.dorvefen.app.ui.components.ElementBubbleMode
import com.google.firebase.ai.FirebaseAIService
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The study hub, the AI helper, the support chat's answers, the verified gift and the bubbles, driven in MainActivity. */
@RunWith(RobolectricTestRunner::class)
class StudyHubAiTest : AppUiTest() {
    /**
     * JUnit runs this even after a failed test, so a test that turned the model or the study hub
     * off cannot leak that into the next test.
     */
    @After fun restoreServices() {
        FirebaseAIService.reachable = true
        runBlocking { repo.firestore.collection("app_config").document("global_config").delete().await() }
    }

    /**
     * Matches either visible text or a content description, so icon-only buttons such as "More
     * options" are found like labelled ones; with substring false the whole text must match.
     */
    private fun nodes(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring = substring) or hasContentDescription(text))

    /**
     * Polls the semantics tree for up to 5 seconds until at least one node matches, then returns
     * the first; if none appears in time, waitUntil throws and the test fails there.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(5_000) { nodes(text, substring).fetchSemanticsNodes().isNotEmpty() }.let { nodes(text, substring).onFirst() }

    /**
     * The item is composed only after the overflow menu opens, so both steps wait instead of
     * looking the node up at once.
     */
    private fun openMenu(item: String) {
        waitFor("More options").performClick()
        waitFor(item).performClick()
    }

    private fun ask(question: String) {
        // Types into the first editable node on screen, so the question box must be the first node
        // with a set-text action.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput(question)
        waitFor("Send").performClick()
    }

    @Test
    fun studyHubListsTheElementsAndOpensOne() {
        openAppAs(newTestUser(repo, "Student"))
        openMenu("Study Hub")
        waitFor("1. Hydrogen").performClick()
        waitFor("lightest and most abundant", substring = true)
        waitFor("Group 1, period 1", substring = true)
        waitFor("Close").performClick()
        waitFor("Formulas").performClick()
        scrollTo("SAME horizontal range")
        waitFor("Physics").performClick()
        scrollTo("Death Well")
    }

    private fun scrollTo(text: String) {
        // Idles first so the tab's list is composed; onNode needs exactly one scrollable node and
        // fails if there are none or several.
        rule.waitForIdle()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
        waitFor(text, substring = true)
    }

    @Test
    fun studyHubIsHiddenWhenTheConfigTurnsItOff() {
        runBlocking {
            repo.firestore.collection("app_config").document("global_config").set(mapOf("isStudyHubEnabled" to false)).await()
            // The config is written and refreshed before the app opens, so the menu is built with
            // isStudyHubEnabled set to false.
            repo.refreshAppConfig(true)
        }
        openAppAs(newTestUser(repo, "Student"))
        waitFor("More options").performClick()
        // Waiting for another menu item proves the menu is open, so the empty result below means
        // the entry is missing, not still undrawn.
        waitFor("Pookie AI")
        assertTrue(nodes("Study Hub").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aiHelperAnswersFromTheQuestionAndShowsTheFailureWhenTheModelIsUnreachable() {
        openAppAs(newTestUser(repo, "Asker"))
        openMenu("Pookie AI")
        ask("What is osmosis?")
        waitFor("You asked:", substring = true)
        // The question must appear at least twice: in the sent message and echoed in the reply
        // after "You asked:".
        assertTrue(nodes("What is osmosis?", substring = true).fetchSemanticsNodes().size >= 2)

        // Turned off only after the first answer arrived, so only the second question should show
        // the host-resolution failure.
        FirebaseAIService.reachable = false
        ask("And diffusion?")
        waitFor("Unable to resolve host", substring = true)
    }

    @Test
    fun supportChatAnswersAndFallsBackToTheOfflineReply() {
        val user = newTestUser(repo, "Helpme")
        switchTestUser(repo, user)
        val support = UserProfile(id = DorvefenRepository.SUPPORT_UID, displayName = "Pookie Chat Support", isVerified = true)
        val chat = runBlocking { repo.createOrGetDirectChat(support) }
        runBlocking { repo.sendMessage(chat.id, "how do I share my status?", user.displayName) }
        val messages = repo.firestore.collection("chats").document(chat.id).collection("messages")
        // The two messages are the question and the support reply; waiting for both before turning
        // the model off keeps the first answer on the reachable path.
        rule.waitUntil(5_000) { runBlocking { messages.get().await().size() } == 2 }
        FirebaseAIService.reachable = false
        // Sent while unreachable, so this reply is expected to be the offline one that mentions
        // the call and video icon.
        runBlocking { repo.sendMessage(chat.id, "how do I make a video call", user.displayName) }
        openAppAs(user)
        waitFor("Pookie Chat Support").performClick()
        waitFor("You asked: \"[User name: ${user.displayName}]\nhow do I share my status?\"", substring = true)
        waitFor("Call / Video icon", substring = true)
    }

    @Test
    fun verifiedUserSeesTheGiftOnceAndClaimingClearsIt() {
        val user = newTestUser(repo, "Newbadge")
        runBlocking {
            repo.firestore.collection("users").document(user.id)
                .update(mapOf("isVerified" to true, "verifiedGiftPending" to true)).await()
        }
        openAppAs(user)
        waitFor("You Received a Special Gift!")
        rule.onNodeWithTag("open_verified_gift_button").performClick()
        waitFor("Claim & Use Badge Everywhere").performClick()
        // The claim button disappearing is taken as the sign that claiming finished before the
        // flag is read back from the store.
        rule.waitUntil(5_000) { nodes("Claim & Use Badge Everywhere").fetchSemanticsNodes().isEmpty() }
        val pending = runBlocking { repo.firestore.collection("users").document(user.id).get().await().getBoolean("verifiedGiftPending") }
        assertEquals(false, pending)
    }

    /** The window as drawn now. */
    private fun screen(): Bitmap {
        // onActivity runs the block on the main thread and returns after it, so the bitmap is set
        // before it is returned.
        lateinit var bmp: Bitmap
        scenario!!.onActivity { bmp = drawWindow(it.window.decorView) }
        return bmp
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aTapOnTheConfiguredBubblesBurstsOne() {
        openAppAs(newTestUser(repo, "Bubbler"))
        waitFor("Chats")
        assertTrue(rule.onAllNodes(hasTestTag("element_bubbles_overlay")).fetchSemanticsNodes().isEmpty())
        val plain = screen()
        // The bubbles animate without end, so the clock moves only when the test moves it.
        rule.mainClock.autoAdvance = false
        runBlocking {
            repo.firestore.collection("app_config").document("global_config").set(mapOf("activeBubbleEffect" to "WATER")).await()
            repo.refreshAppConfig(true)
        }
        // Three manual frames let the config change reach the UI and compose the overlay before
        // its node is looked up.
        repeat(3) { rule.mainClock.advanceTimeByFrame() }
        val overlay = rule.onNodeWithTag("element_bubbles_overlay").fetchSemanticsNode()
        // A mode always starts with the same layout: the largest bubble of the list's middle, barely moved in three frames.
        val bubble = BubbleSimulationHolder(ElementBubbleMode.WATER).bubbles.filter { it.yFraction < 0.6f }.maxBy { it.sizeScale }
        // Fractions scale to overlay pixels, local to the overlay: a bubble at xFraction 0.5 in an
        // overlay 1080 wide has its centre at x 540.
        val centre = Offset(bubble.xFraction * overlay.size.width, bubble.yFraction * overlay.size.height)
        // Adding the overlay's window position turns the local centre into window coordinates,
        // which getPixel on the window bitmap needs.
        val x = (overlay.positionInWindow.x + centre.x).toInt()
        val y = (overlay.positionInWindow.y + centre.y).toInt()
        assertNotEquals(plain.getPixel(x, y), screen().getPixel(x, y))
        // click takes coordinates local to the node, so the local centre is passed, not x and y.
        rule.onNodeWithTag("element_bubbles_overlay").performTouchInput { click(centre) }
        // The tap reaches the handler through the main looper; the burst's ring and drops then last 680 ms of wall clock.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(700)
        repeat(2) { rule.mainClock.advanceTimeByFrame() }
        // Once the bubble has burst, the pixel matches the screen from before the overlay
        // appeared.
        assertEquals(plain.getPixel(x, y), screen().getPixel(x, y))
    }
}
