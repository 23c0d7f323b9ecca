/*
 * Exercises the Updates tab of MainActivity: text, image and sticker statuses, the status viewer,
 * likes, replies, mentions, privacy, deletion and channels. Each test makes fresh users, may
 * connect them as contacts through a direct chat, and then relaunches the app as one user after
 * another with openUpdatesAs. Results are checked both on screen and by querying the statuses,
 * channels, notifications and chat message collections in Firestore. Random tags in texts and
 * names let whereEqualTo queries find only this test's documents.
 */
package com.dorvefen.app.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.dorvefen.app.AppUiTest
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.newTestUser
import com.dorvefen.app.switchTestUser
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.UUID

/** The Updates tab of MainActivity: statuses, the viewer and channels, each user on "their own phone" in turn. */
@RunWith(RobolectricTestRunner::class)
class StatusTabTest : AppUiTest() {
    /**
     * Six random characters, which keep status texts and channel names unique across tests sharing
     * one backend.
     */
    private fun tag() = UUID.randomUUID().toString().take(6)

    /** Starts MainActivity signed in as [user] with an empty local store, on the Updates tab. */
    private fun openUpdatesAs(user: UserProfile) {
        openAppAs(user)
        waitFor("Updates").performClick()
        // "My status" appearing shows that the tab's content has loaded, not only the tab button.
        waitFor("My status")
    }

    /** Scrolls the tab's list to [text] and returns it. */
    private fun scrollTo(text: String): SemanticsNodeInteraction {
        // Scrolls the first scrollable container on the tab and then waits for [text] to be
        // composed.
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
        return waitFor(text)
    }

    private fun writeStatus(text: String) {
        rule.onNodeWithContentDescription("Write Status").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Post Status").performClick()
        // The status count appears on the user's own row only once the post has gone through.
        waitFor("1 updates · tap to view")
    }

    /** [a] and [b] share a direct chat, which makes each the other's contact. */
    private fun contacts(a: UserProfile, b: UserProfile) = runBlocking {
        // Leaves repo signed in as [a], which any later direct repo calls in the test inherit.
        switchTestUser(repo, a)
        repo.createOrGetDirectChat(b)
    }

    private fun statusDocs(text: String) =
        runBlocking { repo.firestore.collection("statuses").whereEqualTo("text", text).get().await() }.documents

    @Test
    fun aTextStatusShowsInTheOthersListAndViewer() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        val text = "Sunny day ${tag()}"
        contacts(alice, bob)
        openUpdatesAs(alice)
        writeStatus(text)
        assertEquals(alice.id, statusDocs(text).single().getString("userId"))

        openUpdatesAs(bob)
        waitFor(alice.displayName).performClick()
        waitFor(text)
        rule.onNodeWithContentDescription("Close").performClick()
        waitFor("Status Stories")
        // After bob opens and closes the status, viewers holds only bob.
        assertEquals(listOf(bob.id), statusDocs(text).single().get("viewers"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPickedPhotoIsPostedAsAnImageStatus() {
        val alice = newTestUser(repo, "Alice")
        val caption = "View ${tag()}"
        openUpdatesAs(alice)
        rule.onNodeWithContentDescription("Camera Status").performClick()
        // Lets the camera-status tap start its activity for a result before the test answers it
        // below.
        rule.waitForIdle()
        scenario!!.onActivity { activity ->
            val file = File(activity.cacheDir, "status_test.png")
            file.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val shadow = shadowOf(activity)
            // Returns a small solid blue PNG as if it had been picked, because Robolectric starts
            // no picker.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        waitFor("Add a caption…").performTextInput(caption)
        rule.onNodeWithContentDescription("Send Status").performClick()
        waitFor("1 updates · tap to view")
        val doc = runBlocking { repo.firestore.collection("statuses").whereEqualTo("caption", caption).get().await() }.documents.single()
        assertEquals("image", doc.getString("mediaType"))
        // The image is stored inline as a JPEG data URL, so the PNG handed in was re-encoded
        // before upload.
        assertTrue(doc.getString("imageUrl")!!.startsWith("data:image/jpeg;base64,"))
    }

    @Test
    fun aStickerIsPostedAsATextStatus() {
        val alice = newTestUser(repo, "Alice")
        openUpdatesAs(alice)
        rule.onNodeWithContentDescription("Add media status").performClick()
        // The sticker's list label puts its emoji and its name on one line. The stored text puts a
        // newline between them.
        waitFor("🐸  Pepe Happy").performClick()
        waitFor("1 updates · tap to view")
        val doc = runBlocking { repo.firestore.collection("statuses").whereEqualTo("userId", alice.id).get().await() }.documents.single()
        assertEquals("🐸\nPepe Happy", doc.getString("text"))
        assertEquals(alice.displayName, doc.getString("userName"))
    }

    @Test
    fun aLikeAndAReplyReachTheAuthor() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        val text = "Guess where ${tag()}"
        contacts(alice, bob)
        openUpdatesAs(alice)
        writeStatus(text)

        openUpdatesAs(bob)
        waitFor(alice.displayName).performClick()
        waitFor(text)
        rule.onNodeWithContentDescription("Like").performClick()
        // The like is stored as a counter on the status document.
        rule.waitUntil(5_000) { statusDocs(text).single().getLong("likesCount") == 1L }
        rule.onNodeWithText("Reply…").performTextInput("The beach!")
        rule.onNodeWithContentDescription("Send").performClick()
        // A reply is delivered as a message in the direct chat between the two users, with the
        // reply text after a newline.
        rule.waitUntil(5_000) { chatTexts(alice, bob).any { it.endsWith("\nThe beach!") } }

        // Bob's reply raises the in-app banner over the top of the screen; the taps go to the rows themselves.
        openUpdatesAs(alice)
        // Invoking the OnClick semantics action does not depend on a touch position, so the banner
        // covering the screen cannot intercept it.
        waitFor("1 updates · tap to view").performSemanticsAction(SemanticsActions.OnClick)
        // This summary row counts one view and one like. Opening it lists who liked, with a heart
        // before each name.
        waitFor("👁 1 views · ❤ 1").performSemanticsAction(SemanticsActions.OnClick)
        waitFor("❤ ${bob.displayName}")
        rule.onNodeWithText("Chats").performClick()
        waitFor(bob.displayName).performClick()
        // The chat message quotes the status text and then adds the reply on the next line.
        waitFor("Replied to status: \"$text\"\nThe beach!")
    }

    @Test
    fun aStatusShowsOnlyWhereItsAuthorsPrivacyLetsMeSeeIt() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        val cara = newTestUser(repo, "Cara")
        contacts(alice, bob)
        // alice shares her status with nobody, and cara shares hers with everyone. bob is alice's
        // contact but not cara's, so only cara's status may reach him.
        for ((user, privacy) in listOf(alice to "Nobody", cara to "Everyone")) runBlocking {
            // privacyStatus is written straight to the user document before the post, so each
            // status is created under that setting.
            repo.firestore.collection("users").document(user.id).update("privacyStatus", privacy).await()
            switchTestUser(repo, user)
            repo.postStatus("Hello from ${user.displayName}")
        }
        openUpdatesAs(bob)
        waitFor(cara.displayName)
        assertFalse(shown(alice.displayName))
    }

    @Test
    fun aMentionNotifiesTheMentionedUser() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        openUpdatesAs(alice)
        rule.onNodeWithContentDescription("Write Status").performClick()
        rule.onNodeWithContentDescription("Mention").performClick()
        // The mention picker is searched by username, and the matching contact is picked by
        // display name.
        waitFor("Search contact or group to mention…").performTextInput(bob.username)
        waitFor(bob.displayName).performClick()
        rule.onNodeWithText("Done").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("With you")
        rule.onNodeWithContentDescription("Post Status").performClick()
        waitFor("1 updates · tap to view")
        val notes = runBlocking { repo.firestore.collection("users").document(bob.id).collection("notifications").get().await() }.documents
        // The mentioned user receives exactly one notification, of type "status_mention", with the
        // author as sender.
        assertEquals("status_mention", notes.single().getString("type"))
        assertEquals(alice.id, notes.single().getString("senderId"))
    }

    @Test
    fun deletingAStatusRemovesItForEveryone() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        val text = "Oops ${tag()}"
        contacts(alice, bob)
        openUpdatesAs(alice)
        writeStatus(text)
        // Tapping one's own row opens the status viewer, which offers deletion.
        waitFor("1 updates · tap to view").performClick()
        waitFor("Delete Status").performClick()
        // The row goes back to its empty prompt, and the status document is gone from Firestore.
        waitFor("Tap to add status update")
        assertTrue(statusDocs(text).isEmpty())

        openUpdatesAs(bob)
        waitFor("Status Stories")
        // The contact's list loads but no longer shows the author.
        assertFalse(shown(alice.displayName))
    }

    @Test
    fun aChannelPostReachesAFollower() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        val name = "News ${tag()}"
        openUpdatesAs(alice)
        scrollTo("Create").performClick()
        rule.onNodeWithText("Channel name").performTextInput(name)
        // "Create" now matches both the entry that opened the dialog and the dialog's confirm
        // button. The last match is the confirm button.
        rule.onAllNodes(hasText("Create")).onLast().performClick()
        waitFor("No channel updates yet.")

        openUpdatesAs(bob)
        scrollTo(name).performClick()
        rule.onNodeWithText("Follow").performClick()
        waitFor("Following")
        val channel = runBlocking { repo.firestore.collection("channels").whereEqualTo("name", name).get().await() }.documents.single()
        // followerIds must hold exactly the one follower, checked by re-reading the channel
        // document.
        rule.waitUntil(5_000) { runBlocking { channel.reference.get().await() }.get("followerIds") == listOf(bob.id) }

        openUpdatesAs(alice)
        scrollTo(name).performClick()
        rule.onNodeWithText("Write update to followers…").performTextInput("Big news today")
        rule.onNodeWithContentDescription("Send update").performClick()
        waitFor("Big news today")

        openUpdatesAs(bob)
        scrollTo(name).performClick()
        waitFor("Following")
        // The follower sees the post when opening the channel, so posts are read from the channel,
        // not from the follower's copy.
        waitFor("Big news today")
    }

    private fun chatTexts(a: UserProfile, b: UserProfile): List<String> = runBlocking {
        // directChatIdFor derives the direct chat's id from the two user ids. Messages without a
        // text field are skipped.
        repo.firestore.collection("chats").document(repo.directChatIdFor(a.id, b.id)).collection("messages").get().await()
    }.documents.mapNotNull { it.getString("text") }
}
