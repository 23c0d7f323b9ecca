/*
 * Drives the group and contact profile sheets through the real UI under Robolectric and checks the
 * results in the chat's Firestore document. Each test creates fresh users with newTestUser, sets
 * up chats through repo, and then relaunches the app as each user in turn with openAppAs. A test
 * reaches a sheet through openSheet and works inside it with scrollTo and tapInList. Writes made
 * through the UI are confirmed by polling chatDoc inside rule.waitUntil. The outcome is then
 * checked from the other user's side, either by relaunching as that user or by reading the stored
 * fields.
 */
package com.dorvefen.app.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dorvefen.app.AppUiTest
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.newTestUser
import com.dorvefen.app.switchTestUser
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

/** The group and contact profile sheets, opened by tapping an open chat's name in MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ProfileSheetsTest : AppUiTest() {
    private fun scrollTo(text: String) {
        // Waits up to 5 seconds for any scrollable container and then scrolls the last one found.
        // When the chat behind and the sheet are both present, the one later in the semantics tree
        // is the one searched for [text].
        rule.waitUntil(5_000) { rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(text))
    }

    private fun tapInList(text: String) {
        scrollTo(text)
        // The same text can match more than one node, such as a member's name that also appears
        // elsewhere, so the last match is tapped, which is the one that scrollTo just brought into
        // view.
        rule.onAllNodesWithText(text).onLast().performClick()
    }

    /**
     * Reads the chat document straight from Firestore, blocking the test thread until the read
     * completes.
     */
    private fun chatDoc(id: String) = runBlocking { repo.firestore.collection("chats").document(id).get().await() }

    /**
     * The group name gets a random six-character suffix, so waitFor and hasText match only this
     * test's group, never one left in the shared backend by another test.
     */
    private fun newGroup(vararg members: UserProfile): Chat =
        runBlocking { repo.createGroupChat("Team ${UUID.randomUUID().toString().take(6)}", members.toList()) }

    /**
     * Matches by substring because the full last-seen line carries a time that the test does not
     * predict.
     */
    private fun lastSeenShown() = rule.onAllNodes(hasText("last seen ", substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Opens the chat from the list and taps its name in the header. */
    private fun openSheet(title: String) {
        // The first tap opens the chat from the list. The "Back" wait confirms the chat screen is
        // up before the second tap, which hits the same title in the chat header and opens the
        // sheet.
        waitFor(title).performClick()
        waitFor("Back")
        waitFor(title).performClick()
    }

    @Test
    fun anAdminAddsAndRemovesAMemberAndTheMembersListFollows() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        val cara = newTestUser(repo, "Cara")
        openAppAs(alice)
        // The creator becomes the group's admin, with bob as the only other member.
        val group = newGroup(bob)
        openSheet(group.groupName)
        tapInList("Add member")
        waitFor("Close")
        tapInList(cara.displayName)
        // Polls the stored participantIds until the added member appears, because the UI tap
        // returns before the Firestore write lands.
        rule.waitUntil(5_000) { cara.id in (chatDoc(group.id).get("participantIds") as List<*>) }
        // Relaunching as the added member and finding the group in their chat list confirms the
        // membership from their side, not only in the document.
        openAppAs(cara)
        waitFor(group.groupName)

        openAppAs(alice)
        openSheet(group.groupName)
        // Tapping a member row opens that member's action menu, which holds the removal entry.
        tapInList(cara.displayName)
        waitFor("Remove from group").performClick()
        rule.waitUntil(5_000) { cara.id !in (chatDoc(group.id).get("participantIds") as List<*>) }
        openAppAs(cara)
        // The empty-list message shows that the removed member has no chats left, so the group is
        // gone from their list.
        waitFor("No chats yet. Tap + to start one.")
        assertFalse(shown(group.groupName))
    }

    @Test
    fun theOnlyAdminsSettingsAreStoredAndShownAsTheChatFieldsSay() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        openAppAs(alice)
        val group = newGroup(bob)
        openSheet(group.groupName)
        // Each tap flips one switch. Only the two "only admins" settings are touched, so
        // requireAdminApproval should keep its default of false.
        tapInList("Only admins can send messages")
        tapInList("Only admins can edit group info")
        // Only the second write is awaited. By then the first toggle's write is expected to be
        // stored too, and the following assertion reads it directly.
        rule.waitUntil(5_000) { chatDoc(group.id).get("onlyAdminsCanEditInfo") == true }
        assertEquals(true, chatDoc(group.id).get("onlyAdminsCanMessage"))
        assertEquals(false, chatDoc(group.id).get("requireAdminApproval"))

        openAppAs(bob)
        openSheet(group.groupName)
        waitFor("Only admins can send messages")
        // For a non-admin member the messaging switch reflects the stored value but cannot be
        // flipped, so it must be both on and disabled.
        rule.onNode(isToggleable() and hasText("Only admins can send messages")).assertIsOn().assertIsNotEnabled()
        nodes("Only admins can edit group info").onFirst().assertIsOn()
        // With editing limited to admins, the non-admin member gets neither the edit entry nor the
        // add-member entry.
        assertFalse(shown("Edit group info"))
        assertFalse(shown("Add member"))
    }

    @Test
    fun aMemberWhoIsNotAnAdminHasNoComposerWhileOnlyAdminsMayWrite() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        // switchTestUser signs repo in as this user without launching the UI, so the group and its
        // setting are created as the admin behind the scenes.
        switchTestUser(repo, alice)
        val group = newGroup(bob)
        runBlocking { repo.setGroupMessagingPermission(group.id, true) }
        openAppAs(bob)
        waitFor(group.groupName).performClick()
        waitFor("Only admins can send messages")
        assertFalse(shown("Send"))
        // Changes the field directly in Firestore while the chat stays open. The composer
        // appearing afterwards shows that the screen follows the stored setting live.
        runBlocking { repo.firestore.collection("chats").document(group.id).update("onlyAdminsCanMessage", false).await() }
        waitFor("Send")
    }

    @Test
    fun anAdminApprovesOneJoinRequestAndDeclinesAnother() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        val cara = newTestUser(repo, "Cara")
        switchTestUser(repo, alice)
        // No members are passed, so the creator is the only participant and the only one who can
        // approve requests.
        val group = newGroup()
        runBlocking { repo.setGroupRequireApproval(group.id, true) }
        for (user in listOf(bob, cara)) {
            switchTestUser(repo, user)
            // With approval required, requestOrJoinGroup does not add the user. The second element
            // of its result is the message shown, and it must say that a request was sent.
            assertEquals("Join request sent to the group admins", runBlocking { repo.requestOrJoinGroup(group.inviteCode) }.second)
        }
        openAppAs(alice)
        openSheet(group.groupName)
        scrollTo(cara.displayName)
        // Both requests have an Approve button, and tapInList takes the last one. The test expects
        // that to belong to the later requester, cara.
        tapInList("Approve")
        rule.waitUntil(5_000) { cara.id in (chatDoc(group.id).get("participantIds") as List<*>) }
        // Once cara is approved only one request remains, so the Decline tapped belongs to bob.
        tapInList("Decline")
        // An empty pendingJoinRequests list shows that the declined request was removed rather
        // than left pending.
        rule.waitUntil(5_000) { (chatDoc(group.id).get("pendingJoinRequests") as List<*>).isEmpty() }
        assertFalse(bob.id in (chatDoc(group.id).get("participantIds") as List<*>))
        openAppAs(cara)
        waitFor(group.groupName)
        openAppAs(bob)
        waitFor("No chats yet. Tap + to start one.")
        assertFalse(shown(group.groupName))
    }

    @Test
    fun aTagAndAnAdminBadgeShow() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        openAppAs(alice)
        val group = newGroup(bob)
        openSheet(group.groupName)
        scrollTo(bob.displayName)
        // Right after creation the creator is the only admin, so exactly one "Admin" badge is
        // expected.
        rule.waitUntil(5_000) { nodes("Admin").fetchSemanticsNodes().size == 1 }
        tapInList(bob.displayName)
        waitFor("Make group admin").performClick()
        // Promoting bob should add a second badge, giving two in total.
        rule.waitUntil(5_000) { nodes("Admin").fetchSemanticsNodes().size == 2 }
        tapInList(bob.displayName)
        waitFor("Set member tag").performClick()
        waitFor("Tag").performTextInput("Captain")
        rule.onNodeWithText("Save").performClick()
        waitFor("Captain")
        val doc = chatDoc(group.id)
        // Tags are stored in the chat document as a map from member id to tag text.
        assertEquals(mapOf(bob.id to "Captain"), doc.get("memberTags"))
        // The new admin is appended after the creator, so groupAdminIds keeps that order.
        assertEquals(listOf(alice.id, bob.id), doc.get("groupAdminIds"))

        // A blank tag clears it.
        tapInList(bob.displayName)
        waitFor("Set member tag").performClick()
        // Waits until the dialog shows the current tag prefilled before the text is replaced.
        waitFor("Captain")
        // Replaces the tag with a single space. After saving, the tag must be removed from
        // memberTags entirely instead of being stored as whitespace.
        rule.onNode(hasSetTextAction() and hasText("Tag")).performTextReplacement(" ")
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(5_000) { !shown("Captain") }
        assertEquals(emptyMap<String, String>(), chatDoc(group.id).get("memberTags"))
    }

    @Test
    fun aMemberLeavesAndTheAdminDeletesTheGroup() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        val cara = newTestUser(repo, "Cara")
        openAppAs(alice)
        val group = newGroup(bob, cara)

        openAppAs(bob)
        openSheet(group.groupName)
        tapInList("Exit group")
        // The confirmation dialog's button is pressed; tapping "Exit group" alone does not leave
        // the group.
        waitFor("Exit").performClick()
        waitFor("No chats yet. Tap + to start one.")
        // The leaving member is removed, and the remaining participants keep their original order.
        assertEquals(listOf(alice.id, cara.id), chatDoc(group.id).get("participantIds"))

        openAppAs(alice)
        openSheet(group.groupName)
        tapInList("Delete group")
        waitFor("Delete").performClick()
        waitFor("No chats yet. Tap + to start one.")
        // Deleting the group removes the whole chat document, not just the creator's membership.
        assertFalse(chatDoc(group.id).exists())
        openAppAs(cara)
        // The remaining member's list is also empty, because the chat document no longer exists.
        waitFor("No chats yet. Tap + to start one.")
    }

    @Test
    fun aContactsSavedNameShowsInTheChat() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        openAppAs(alice)
        val chat = runBlocking { repo.createOrGetDirectChat(bob) }
        // A direct chat is listed and titled by the other user's display name, so that name opens
        // the contact sheet.
        openSheet(bob.displayName)
        rule.onNode(hasSetTextAction() and hasText("Name")).performTextReplacement("Bobby Bee")
        rule.onNodeWithText("Save contact").performClick()
        // The saved contact name is written into the chat's participantNames map under the
        // contact's id, which the chat list and header read.
        rule.waitUntil(5_000) { (chatDoc(chat.id).get("participantNames") as Map<*, *>)[bob.id] == "Bobby Bee" }

        openAppAs(alice)
        waitFor("Bobby Bee").performClick()
        waitFor("Back")
        // After the chat opens, the saved name must appear exactly once, in its header.
        assertEquals(1, nodes("Bobby Bee").fetchSemanticsNodes().size)
    }

    @Test
    fun lastSeenAndAboutFollowTheContactsChoice() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        val cara = newTestUser(repo, "Cara")
        switchTestUser(repo, bob)
        runBlocking {
            repo.createOrGetDirectChat(alice)
            repo.createOrGetDirectChat(cara)
            // bob is a contact of both alice and cara through the direct chats. The "except" lists
            // exclude only cara, so alice may see last seen and about, and cara may see neither.
            repo.updatePrivacySettings(lastSeenVisibility = "My contacts except...", lastSeenExcept = listOf(cara.id),
                aboutVisibility = "My contacts except...", aboutExcept = listOf(cara.id))
            // Marks the contact offline, so the sheet shows a last-seen line instead of an online
            // state.
            repo.updateOnlineStatus(false)
        }
        openAppAs(alice)
        openSheet(bob.displayName)
        // The contact's default about text appears only for a viewer the about setting allows.
        waitFor("Hey there! I am using Pookie Chat.")
        assertTrue(lastSeenShown())

        openAppAs(cara)
        openSheet(bob.displayName)
        // Waits for the sheet itself to load before checking that the hidden rows are absent, so
        // those assertions do not pass just because nothing has rendered yet.
        waitFor("Save contact")
        assertFalse(shown("About"))
        assertFalse(lastSeenShown())
    }
}
