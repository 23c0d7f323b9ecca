/*
 * UI tests of the admin panel in MainActivity. The admin is a fresh account whose isAdmin field is
 * set directly in Firestore. It opens the panel from the overflow menu and acts on one tab. Each
 * test then checks the stored fields, and often what another user sees once the app is relaunched
 * as them through openAppAs. Controls are found by visible text or by test tags that embed a user
 * or ticket id, so cards left by other tests are not confused. Each step waits up to five seconds
 * for its node or document state, and the global config document is deleted after every test.
 */
package com.dorvefen.app.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.dorvefen.app.AppUiTest
import com.dorvefen.app.model.AppGlobalConfig
import com.dorvefen.app.model.SupportTicket
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.newTestUser
import com.dorvefen.app.switchTestUser
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

/** The admin panel, opened from the main screen's menu by an admin, and what its actions do to other users. */
@RunWith(RobolectricTestRunner::class)
class AdminPanelTest : AppUiTest() {
    @After fun dropConfig() {
        // No config document before these tests: the next tests' relay setting in the local store stays in force.
        runBlocking { repo.firestore.collection("app_config").document("global_config").delete().await() }
    }

    private fun newAdmin(): UserProfile = newTestUser(repo, "Admin").also {
        // Only the stored document gets the admin flag; the returned profile is the object built
        // before this update.
        runBlocking { repo.firestore.collection("users").document(it.id).update("isAdmin", true).await() }
    }

    private fun nodes(m: SemanticsMatcher) = rule.onAllNodes(m)
    /**
     * Waits up to 5 s for any node matching m, then returns the first one.
     */
    private fun waitFor(m: SemanticsMatcher) = rule.waitUntil(5_000) { nodes(m).fetchSemanticsNodes().isNotEmpty() }.let { nodes(m).onFirst() }
    private fun userDoc(uid: String) = runBlocking { repo.firestore.collection("users").document(uid).get().await() }

    /**
     * Menu, then panel, then the named tab: each step waits for its node because it only appears
     * after the previous tap.
     */
    private fun openPanel(tab: String) {
        waitFor("More options").performClick()
        waitFor("Admin Panel").performClick()
        waitFor(tab).performClick()
    }

    /** Taps switch [index] (0 verified, 1 ban, 2 admin, 3 feed block) on [user]'s card. */
    private fun tapUserSwitch(user: UserProfile, index: Int) {
        val card = hasTestTag("admin_user_${user.id}")
        // The list must be composed before scrolling, and performScrollToNode brings the card into
        // view, since a lazy list composes no off-screen rows.
        rule.waitUntil(5_000) { nodes(hasTestTag("admin_list")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasTestTag("admin_list")).performScrollToNode(card)
        waitFor(card)
        // The switch is picked by its position among the toggles inside the card, so the index
        // order in the doc comment must match the card's layout.
        nodes(isToggleable() and hasAnyAncestor(card))[index].performClick()
    }

    @Test
    fun aBannedUserAppealsAndAcceptingLiftsTheBan() {
        val admin = newAdmin()
        val bob = newTestUser(repo, "Bob")
        openAppAs(admin)
        openPanel("Users")
        tapUserSwitch(bob, 1)
        // The ban must be stored before the app is relaunched as bob, or his start would not see
        // it.
        rule.waitUntil(5_000) { userDoc(bob.id).getBoolean("isBanned") == true }

        openAppAs(bob)
        waitFor("Account banned")
        // The banned account ends up signed out even though the sign-in in switchTestUser
        // succeeded.
        assertFalse(repo.isLoggedIn)
        waitFor("Why should your account be unbanned?").performTextInput("It was my brother")
        waitFor("Send unban request").performScrollTo().performClick()
        // The "#1" in the confirmation text matches this being bob's first request.
        waitFor("Unban request #1 sent to Admin Panel!")

        openAppAs(admin)
        openPanel("Unban")
        waitFor("It was my brother")
        // The accept button's tag carries bob's uid, and the request document it updates is keyed
        // by the same uid.
        waitFor(hasTestTag("admin_accept_unban_${bob.id}")).performScrollTo().performClick()
        rule.waitUntil(5_000) { userDoc(bob.id).getBoolean("isBanned") == false }
        assertEquals("accepted", runBlocking { repo.firestore.collection("unban_requests").document(bob.id).get().await().getString("status") })

        openAppAs(bob)
        waitFor("Chats")
        // Once the chat list shows, no banned notice remains in the tree.
        assertEquals(0, nodes(hasText("Account banned")).fetchSemanticsNodes().size)
    }

    @Test
    fun verifyingAUserGivesTheBadgeAndTheGift() {
        val admin = newAdmin()
        val bob = newTestUser(repo, "Bob")
        openAppAs(admin)
        openPanel("Users")
        tapUserSwitch(bob, 0)
        // The badge must appear inside bob's own card, and the stored verifiedGiftPending flag is
        // what brings up the gift screen on his next start.
        waitFor(hasContentDescription("Verified") and hasAnyAncestor(hasTestTag("admin_user_${bob.id}")))
        assertEquals(true, userDoc(bob.id).getBoolean("verifiedGiftPending"))

        openAppAs(bob)
        waitFor("You Received a Special Gift!")
    }

    @Test
    fun aGlobalConfigChangeReachesAnotherUser() {
        val admin = newAdmin()
        val bob = newTestUser(repo, "Bob")
        openAppAs(admin)
        openPanel("Config")
        // The maintenance switch is tagged by its label; the change only reaches Firestore after
        // Save.
        waitFor(hasTestTag("admin_config_Maintenance mode")).performClick()
        waitFor("Save Global Config").performScrollTo().performClick()
        rule.waitUntil(5_000) {
            runBlocking { repo.firestore.collection("app_config").document("global_config").get().await().getBoolean("isMaintenanceMode") } == true
        }

        openAppAs(bob)
        // bob sees AppGlobalConfig's default maintenance message, since only the mode flag was
        // changed.
        waitFor(AppGlobalConfig().maintenanceMessage)
    }

    @Test
    fun aTicketReplyReachesItsUser() {
        val admin = newAdmin()
        val bob = newTestUser(repo, "Bob")
        // Eight random characters keep the ticket id unique in the shared store.
        val ticketId = "t_" + UUID.randomUUID().toString().take(8)
        runBlocking {
            // The ticket is written directly, as filed by bob, so the admin's Tickets tab lists
            // it.
            repo.firestore.collection("support_tickets").document(ticketId)
                .set(SupportTicket(id = ticketId, userId = bob.id, userName = bob.displayName, queryText = "My calls drop")).await()
        }
        openAppAs(admin)
        openPanel("Tickets")
        waitFor(hasTestTag("admin_reply_$ticketId")).performScrollTo().performTextInput("Update the app, then call again")
        // Send Reply is matched only inside this ticket's card, since every listed ticket shows
        // its own button.
        waitFor(hasText("Send Reply") and hasAnyAncestor(hasTestTag("admin_ticket_$ticketId"))).performScrollTo().performClick()
        rule.waitUntil(5_000) {
            // Sending a reply stores the ticket's status as resolved.
            runBlocking { repo.firestore.collection("support_tickets").document(ticketId).get().await().getString("status") } == "resolved"
        }

        openAppAs(bob)
        waitFor("Update the app, then call again")
    }

    @Test
    fun anAdminSeesADesktopThatAUserLinkedAndUnlinksIt() {
        val admin = newAdmin()
        val bob = newTestUser(repo, "Bob")
        val sessionId = "dlink_" + UUID.randomUUID().toString().take(8)
        val session = repo.firestore.collection("desktop_link_sessions").document(sessionId)
        // The link is approved as bob through the repository, so he must be signed in first.
        switchTestUser(repo, bob)
        runBlocking {
            // The session document has to exist as pending before it can be approved.
            session.set(mapOf("status" to "pending")).await()
            repo.approveDesktopLinkSession(sessionId, "Office PC").getOrThrow()
        }
        openAppAs(admin)
        openPanel("Tools")
        waitFor("Desktop: Office PC")
        waitFor("Unlink").performScrollTo().performClick()
        rule.waitUntil(5_000) { runBlocking { session.get().await().getString("status") } == "unlinked" }
        // Unlinking sets the session status to unlinked and resets bob's activeDesktopSessionId to
        // an empty string.
        assertEquals("", userDoc(bob.id).getString("activeDesktopSessionId"))
    }
}
