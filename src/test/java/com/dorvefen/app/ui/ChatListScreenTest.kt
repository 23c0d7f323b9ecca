/*
 * Exercises the chat list, the new-chat, group, study squad and contact flows, and the Explore tab
 * of MainActivity. openAppAs switches the signed-in user, so every check of another user's view
 * goes through stored chat data. Tests act through the Compose tree and then read Firestore chat
 * documents directly. This confirms the fields an action wrote, such as archivedBy, mutedBy or
 * isStudySquad. Random suffixes on group, squad and contact names keep lookups by name from
 * matching what other tests created.
 */
package com.dorvefen.app.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.dorvefen.app.AppUiTest
import com.dorvefen.app.newTestUser
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

/** The chats and explore tabs of MainActivity, each user signed in on "their own phone" in turn. */
@RunWith(RobolectricTestRunner::class)
class ChatListScreenTest : AppUiTest() {
    private fun newUser(name: String) = newTestUser(repo, name)

    /**
     * Polls shown until the text is absent, failing after 5,000 ms.
     */
    private fun waitGone(text: String) = rule.waitUntil(5_000) { !shown(text) }

    /** Scrolls the top-most list (a sheet's or dialog's) to [text] and taps it. */
    private fun tapInList(text: String) {
        // First waits until some scrollable container exists.
        rule.waitUntil(5_000) { rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        // With a sheet or dialog open, the last scrollable node is taken as the top-most list. It
        // is scrolled until a child with the text has been composed.
        rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(text))
        // The last node with the text is tapped, so a match behind the sheet is not hit.
        rule.onAllNodesWithText(text).onLast().performClick()
    }

    private fun longPress(text: String, action: String) {
        waitFor(text).performTouchInput { longClick() }
        waitFor(action).performClick()
        // The action's disappearance shows the long-press menu has closed before the next check.
        waitGone(action)
    }

    /**
     * Blocks until the chat document has been fetched from Firestore.
     */
    private fun chatDoc(id: String) = runBlocking { repo.firestore.collection("chats").document(id).get().await() }

    @Test
    fun aNewDirectChatAppearsInBothListsAndOpens() {
        val alice = newUser("Alice")
        val bob = newUser("Bob")
        openAppAs(alice)
        rule.onNodeWithContentDescription("New chat").performClick()
        // Picking a contact creates the direct chat and opens it.
        tapInList(bob.displayName)
        waitFor("Back").assertExists()
        rule.onNodeWithText(bob.displayName).assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        // Back returns to the list, where the new chat shows under Bob's name.
        waitFor(bob.displayName)

        openAppAs(bob)
        // Bob's list shows the chat under Alice's name without his creating it.
        waitFor(alice.displayName).performClick()
        waitFor("Back")
    }

    @Test
    fun aGroupWithTwoMembersIsSeenByBoth() {
        val alice = newUser("Alice")
        val bob = newUser("Bob")
        val cara = newUser("Cara")
        val groupName = "Trip ${UUID.randomUUID().toString().take(6)}"
        openAppAs(alice)
        rule.onNodeWithContentDescription("New chat").performClick()
        waitFor("New group").performClick()
        waitFor("Group name").performTextInput(groupName)
        tapInList(bob.displayName)
        tapInList(cara.displayName)
        // The member counter confirms both picks were added before Create is tapped.
        waitFor("Members (2)")
        rule.onNodeWithText("Create").performClick()
        waitFor("Back")
        rule.onNodeWithText(groupName).assertExists()

        openAppAs(bob)
        waitFor(groupName)
        openAppAs(cara)
        waitFor(groupName)
    }

    @Test
    fun aStudySquadKeepsItsGoal() {
        val alice = newUser("Alice")
        val bob = newUser("Bob")
        val squadName = "Physics ${UUID.randomUUID().toString().take(6)}"
        openAppAs(alice)
        rule.onNodeWithContentDescription("New chat").performClick()
        waitFor("New Study Squad").performClick()
        waitFor("Squad name").performTextInput(squadName)
        rule.onNodeWithText("Study goal").performTextInput("Optics by Friday")
        tapInList(bob.displayName)
        rule.onNodeWithText("Create").performClick()
        waitFor("Back")
        // single() fails unless exactly one chat has this squad name.
        val squad = runBlocking { repo.firestore.collection("chats").whereEqualTo("groupName", squadName).get().await() }.documents.single()
        // isStudySquad is compared with true, so a missing field fails as well.
        assertEquals(true, squad.get("isStudySquad"))
        assertEquals("Optics by Friday", squad.getString("studyGoal"))
    }

    @Test
    fun archiveMuteAndDeleteChangeTheListAsTheChatFieldsSay() {
        val alice = newUser("Alice")
        val bob = newUser("Bob")
        openAppAs(alice)
        // The chat and a first message are created through the repository before any UI step, so
        // the chat is already in Alice's list.
        val chat = runBlocking { repo.createOrGetDirectChat(bob).also { repo.sendMessage(it.id, "hello bob", alice.displayName) } }

        longPress(bob.displayName, "Archive chat")
        waitGone(bob.displayName)
        waitFor("Archived (1)").performClick()
        waitFor(bob.displayName)
        // Archiving moves the row into the Archived section, whose label counts its chats. It
        // records only Alice in archivedBy.
        assertEquals(listOf(alice.id), chatDoc(chat.id).get("archivedBy"))

        longPress(bob.displayName, "Mute notifications")
        rule.onNodeWithContentDescription("Muted").assertExists()
        // Muting adds a Muted icon to the row and records only Alice in mutedBy.
        assertEquals(listOf(alice.id), chatDoc(chat.id).get("mutedBy"))

        longPress(bob.displayName, "Delete chat")
        waitGone(bob.displayName)
        // Deleting the chat from the archive brings the archived count to 0.
        waitFor("Archived (0)")

        // Bob's list is his own: the chat is there, neither archived nor muted; his reply brings it back to Alice.
        openAppAs(bob)
        waitFor(alice.displayName).performClick()
        waitFor("Back")
        waitFor("hello bob")
        waitFor("Message").performTextInput("back again")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.onNodeWithContentDescription("Back").performClick()
        waitFor("All")
        // No row in Bob's list carries a Muted icon, since mutedBy held only Alice.
        assertTrue(rule.onAllNodesWithContentDescription("Muted").fetchSemanticsNodes().isEmpty())

        openAppAs(alice)
        waitFor("Archived (1)").performClick()
        waitFor(bob.displayName).performClick()
        waitFor("Back")
        waitFor("back again")
        // After Bob's reply the chat is back in Alice's Archived section. It shows "back again",
        // but not "hello bob", which was sent before she deleted the chat.
        assertTrue(!shown("hello bob"))
    }

    @Test
    fun addingAContactSavesItAndOpensTheChat() {
        val alice = newUser("Alice")
        val name = "Dan ${UUID.randomUUID().toString().take(6)}"
        // Seven random digits make a number that differs between runs.
        val phone = "+1 555 " + (1_000_000..9_999_999).random()
        openAppAs(alice)
        rule.onNodeWithContentDescription("New chat").performClick()
        waitFor("Add contact").performClick()
        waitFor("Name").performTextInput(name)
        rule.onNodeWithText("Phone number").performTextInput(phone)
        rule.onNodeWithText("Save").performClick()
        waitFor("Back")
        rule.onNodeWithText(name).assertExists()
        // The saved pair holds the name and the phone with only digits and '+' kept. For example,
        // "+1 555 1234567" is stored as "+15551234567".
        assertTrue(name to phone.filter { it.isDigit() || it == '+' } in repo.getSavedDorvefenContacts())
    }

    @Test
    fun exploreFindsAUserByUsernameAndOpensAChatFromTheProfile() {
        val alice = newUser("Alice")
        val bob = newUser("Bob")
        openAppAs(alice)
        rule.onNodeWithText("Explore").performClick()
        // onNode needs exactly one editable field on the Explore tab. The query is the username
        // with an @ prefix.
        rule.onNode(hasSetTextAction()).performTextInput("@${bob.username}")
        // The row's own tap: its centre lies in the call buttons' touch area.
        waitFor(bob.displayName).performSemanticsAction(SemanticsActions.OnClick)
        // The profile shows the handle and the about text as a single text, split by a newline.
        waitFor("@${bob.username}\n${bob.about}")
        rule.onNodeWithText("Message").performClick()
        waitFor("Back")
        rule.onNodeWithText(bob.displayName).assertExists()
    }

    @Test
    fun exploreOpensTheOfficialSupportChat() {
        openAppAs(newUser("Alice"))
        rule.onNodeWithText("Explore").performClick()
        waitFor("Pookie Chat Support").performClick()
        waitFor("Back")
        // The support chat's id comes from the current user's id and a fixed support id. If that
        // document exists, the tap created the chat.
        assertTrue(chatDoc(repo.directChatIdFor(repo.currentUserId, "dorvefen_official_support")).exists())
    }
}
