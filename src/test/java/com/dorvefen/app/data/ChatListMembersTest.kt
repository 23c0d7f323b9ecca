/*
 * Exercises per-user chat-list state in DorvefenRepository against the shared backend: archive and
 * mute lists, clearing and deleting a chat for one participant, and finding users by phone number.
 * Each test creates fresh accounts and acts as one of them after switchTestUser. Because that
 * switch resets the local caches, whatever the second user sees comes from the backend. The
 * assertions read the stored chat document directly to check its arrays and maps, not only what
 * the flows emit.
 */
package com.dorvefen.app.data

import androidx.test.core.app.ApplicationProvider
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.newTestUser
import com.dorvefen.app.switchTestUser
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat-list members' rules: per-user flags, clear and delete for me alone, phone contacts. */
@RunWith(RobolectricTestRunner::class)
class ChatListMembersTest {
    private val repo by lazy { DorvefenRepository(ApplicationProvider.getApplicationContext()) }

    private fun newUser(name: String, phone: String = "") = newTestUser(repo, name, phone)
    private fun switchTo(user: UserProfile) = switchTestUser(repo, user)

    /**
     * Reads the chat document straight from Firestore, bypassing the repository's caches.
     */
    private suspend fun chatDoc(id: String) = repo.firestore.collection("chats").document(id).get().await()

    /**
     * Suspends until messagesFlow emits exactly count messages, then maps them to their texts. If
     * that count never arrives, the 5 s timeout throws instead of hanging.
     */
    private suspend fun texts(chatId: String, count: Int) =
        withTimeout(5_000) { repo.messagesFlow(chatId).first { it.size == count } }.map { it.text }

    @Test
    fun archiveAndMuteAreMineAloneAndAPeerUidMeansTheDirectChatWithThem() = runBlocking {
        val alice = newUser("Alice")
        val bob = newUser("Bob")
        val carol = newUser("Carol")
        switchTo(alice)
        val chat = repo.createOrGetDirectChat(bob)
        repo.setChatArchived(chat.id, true)
        // setChatMuted takes a peer uid rather than a chat id; muting carol, who has no chat with
        // alice, must not create that direct chat document.
        repo.setChatMuted(bob.id, true)
        repo.setChatMuted(carol.id, true)
        // Only the acting user's uid is stored, in both archivedBy and mutedBy.
        assertEquals(listOf(alice.id), chatDoc(chat.id).get("archivedBy"))
        assertEquals(listOf(alice.id), chatDoc(chat.id).get("mutedBy"))
        assertFalse(chatDoc(repo.directChatIdFor(alice.id, carol.id)).exists())
        repo.setChatArchived(chat.id, false)
        assertEquals(emptyList<String>(), chatDoc(chat.id).get("archivedBy"))
        // The local store copy is updated as well, so the unarchived state also holds offline.
        assertEquals(emptyList<String>(), repo.localStore.getChat(chat.id)!!.archivedBy)

        switchTo(bob)
        // Waits for bob's chat list to contain the chat and takes his copy; alice's mute must not
        // show up as his.
        val bobsCopy = withTimeout(5_000) { repo.chatsFlow.first { list -> list.any { it.id == chat.id } } }.first { it.id == chat.id }
        assertFalse(bob.id in bobsCopy.mutedBy)
    }

    @Test
    fun clearingHidesTheHistoryOnlyForMeAndDeletingKeepsTheChatForTheOthers() = runBlocking {
        val alice = newUser("Alice")
        val bob = newUser("Bob")
        switchTo(alice)
        val chat = repo.createOrGetDirectChat(bob)
        repo.sendMessage(chat.id, "one", "Alice")
        kotlinx.coroutines.delay(5) // distinct timestamps: messages are ordered by time
        repo.sendMessage(chat.id, "two", "Alice")

        switchTo(bob)
        assertEquals(listOf("one", "two"), texts(chat.id, 2))
        repo.clearChatMessages(chat.id)
        // After clearing, bob's flow empties although alice's messages still exist in the backend.
        assertEquals(emptyList<String>(), texts(chat.id, 0))
        repo.sendMessage(chat.id, "three", "Bob")
        assertEquals(listOf("three"), texts(chat.id, 1))
        // Deleting keeps both participants on the document and records only bob's clear time,
        // keyed by his uid, in clearedAtMs.
        repo.deleteChat(chat.id)
        val doc = chatDoc(chat.id)
        assertEquals(listOf(alice.id, bob.id).sorted(), (doc.get("participantIds") as List<*>).map { it.toString() }.sorted())
        assertEquals(setOf(bob.id), (doc.get("clearedAtMs") as Map<*, *>).keys)

        switchTo(alice)
        // alice never cleared the chat, so she sees all three messages, including the one bob sent
        // after his clear.
        assertEquals(listOf("one", "two", "three"), texts(chat.id, 3))
    }

    @Test
    fun aPhoneNumberFindsItsUserByTheLastTenDigitsOrMakesOneProfileForIt() = runBlocking {
        // A random ten-digit number keeps this lookup from matching profiles made by other tests.
        val ten = (1_000_000_000L..9_999_999_999L).random().toString()
        // The number is stored with a country prefix and a space, so the bare ten digits only
        // match if the lookup compares the last ten digits.
        val dan = newUser("Dan", "+91 ${ten.take(5)} ${ten.drop(5)}")
        val alice = newUser("Alice")
        switchTo(alice)
        repo.refreshUsersDirectory(true)
        assertEquals(dan.id, repo.findOrCreateUserByPhone(ten, "Danny").id)

        val other = "+1" + (1_000_000_000L..9_999_999_999L).random()
        // An unknown number gets a new profile with the given display name, and a repeat call
        // returns that same id rather than creating a duplicate.
        val made = repo.findOrCreateUserByPhone(other, "Eve")
        assertEquals("Eve", made.displayName)
        assertNotEquals(dan.id, made.id)
        assertEquals(made.id, repo.findOrCreateUserByPhone(other, "Eve").id)
        // A number shorter than ten digits is refused with IllegalArgumentException.
        assertTrue(runCatching { repo.findOrCreateUserByPhone("12345", "Shorty") }.exceptionOrNull() is IllegalArgumentException)
    }
}
