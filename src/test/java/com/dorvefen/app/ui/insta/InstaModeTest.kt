/*
 * Drives MainActivity's insta mode through Compose UI tests on Robolectric. Where a test needs
 * several users, they take turns on one device: the running activity is closed and the signed-in
 * test user is switched. Each test reaches the feed through the top bar's overflow menu, acts
 * through the UI, and then checks both the screen and the insta_posts, users, chats or statuses
 * documents in the in-memory Firestore. Titles and file names carry a random tag, and the feed is
 * emptied before each test, so posts can be looked up by title without meeting documents from
 * earlier tests. A video pick is answered by feeding a result back to the activity through
 * Robolectric's shadow.
 */
package com.dorvefen.app.ui.insta

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorvefen.app.AppUiTest
import com.dorvefen.app.MainActivity
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.newTestUser
import com.dorvefen.app.switchTestUser
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.UUID

/** Insta mode, opened from MainActivity's menu, each user signed in on "their own phone" in turn. */
@RunWith(RobolectricTestRunner::class)
class InstaModeTest : AppUiTest() {
    /**
     * Six characters of a random UUID, added to titles and to the clip's file name so that each
     * test's documents and files differ from ones other tests left behind.
     */
    private val tag = UUID.randomUUID().toString().take(6)

    /** The in-memory Firestore outlives a test: each starts with an empty feed. */
    @Before fun emptyFeed() = runBlocking {
        // Each delete is awaited in turn, so the collection is empty before the test body runs.
        repo.firestore.collection("insta_posts").get().await().documents.forEach { it.reference.delete().await() }
    }

    private fun signIn(user: UserProfile) {
        // Closes the open activity first, so none is left running as the previous user when the
        // switch happens.
        scenario?.close()
        switchTestUser(repo, user)
    }

    /** Starts MainActivity as [user] and opens insta mode from the top bar's menu. */
    private fun openInstaAs(user: UserProfile) {
        openAppAs(user)
        waitFor("More options").performClick()
        waitFor("Insta mode").performClick()
        waitFor("Pookie Feed")
    }

    /**
     * singleOrNull gives null both when no post has the title and when several do, which the
     * random tag in each title keeps from happening.
     */
    private fun postDoc(title: String) = runBlocking {
        repo.firestore.collection("insta_posts").whereEqualTo("title", title).get().await().documents.singleOrNull()
    }

    /** Taps "Pick video" and answers the picker with a clip of [size] bytes. */
    private fun pickVideo(size: Int) {
        // The clip is written to the app's cache directory so that a file URI to it can be handed
        // back as the picker's result.
        val file = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "clip_$tag.mp4")
        // The bytes cycle through 0 to 250, so the clip has exactly the requested size and is not
        // all zeros.
        file.writeBytes(ByteArray(size) { (it % 251).toByte() })
        waitFor("Pick video").performClick()
        // Idles first so the picker's start request is recorded before the shadow is asked for it.
        rule.waitForIdle()
        scenario!!.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult
            // Answers the recorded request with RESULT_OK and the clip's URI, as a picker would.
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // Lets the app process the returned clip before the caller checks the screen.
        rule.waitForIdle()
    }

    @Test
    fun aPostIsSeenByTheOtherUserWhoLikesSavesSharesAndCommentsOnIt() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        val title = "Sunset $tag"
        openInstaAs(alice)
        waitFor("Create").performClick()
        waitFor("Title").performTextInput(title)
        rule.onNodeWithText("Caption").performTextInput("Golden hour #sky")
        rule.onNodeWithText("Publish").performClick()
        waitFor("0 likes")
        // Tags come from the caption's hashtags without the #, so "Golden hour #sky" yields the
        // single tag "sky".
        assertEquals(listOf("sky"), postDoc(title)!!.get("tags"))

        signIn(bob)
        // Bob's direct chat with Alice is created first, so she is a target in the share sheet and
        // the shared post lands in a known chat.
        val chat = runBlocking { repo.createOrGetDirectChat(alice) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("More options").performClick()
        waitFor("Insta mode").performClick()
        waitFor(title)
        rule.onNodeWithContentDescription("Like").performClick()
        waitFor("1 likes")
        rule.onNodeWithText("Save").performClick()
        waitFor("Saved")
        rule.onNodeWithText("Share").performClick()
        waitFor("Share to chat")
        // Alice's name can appear more than once on screen, so the last match is tapped as the
        // share sheet's entry.
        nodes(alice.displayName).onLast().performClick()
        // Calling waitForIdle inside the condition drains the main looper, so the toast posted
        // after sharing can be seen.
        rule.waitUntil(5_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == "Shared to ${alice.displayName}!" }
        rule.onNodeWithText("Comments (0)").performClick()
        waitFor("Add a comment").performTextInput("Lovely light")
        rule.onNodeWithText("Post").performClick()
        waitFor("Lovely light")

        val doc = postDoc(title)!!
        // Bob's like, save, share and comment each show up in the post document, either as his id
        // in a list or as a count of one.
        assertEquals(listOf(bob.id), doc.get("likes"))
        assertEquals(listOf(bob.id), doc.get("savedBy"))
        assertEquals(1L, doc.get("sharesCount"))
        assertEquals(1L, doc.get("commentsCount"))
        val texts = runBlocking { repo.firestore.collection("chats").document(chat.id).collection("messages").get().await() }
            .documents.map { it.getString("text") }
        // The shared post reaches the chat as a message naming Alice's username and the title; the
        // list of texts is printed if the check fails.
        assertTrue(texts.toString(), "✨ Shared Post from @${alice.username}: $title" in texts)
    }

    @Test
    fun aReelIsViewedOnceByEachViewerAndDeletedByItsAuthor() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        val title = "Dance $tag"
        openInstaAs(alice)
        waitFor("Create").performClick()
        waitFor("Reel").performClick()
        // 20,000 bytes is under the size limit, unlike the 800 KiB clip in the refusal test.
        pickVideo(20_000)
        waitFor("Video ready")
        rule.onNodeWithText("Title").performTextInput(title)
        rule.onNodeWithText("Publish").performClick()
        waitFor("@${alice.username}  $title")
        // The reel's video is stored inline in the document as a base64 data URL.
        assertTrue(postDoc(title)!!.getString("videoUrl")!!.startsWith("data:video/mp4;base64,"))

        openInstaAs(bob)
        waitFor("Reels").performClick()
        waitFor("2 views · 0 likes")
        openInstaAs(bob)
        waitFor("Reels").performClick()
        waitFor("@${alice.username}  $title")
        rule.waitForIdle()
        // The count is still 2 after Bob opens the reel a second time, so a repeat viewer is not
        // counted again.
        assertEquals(2L, postDoc(title)!!.get("viewsCount"))
        // Bob is not the author, so no delete control is shown to him.
        assertFalse(shown("Delete reel"))

        openInstaAs(alice)
        waitFor("Reels").performClick()
        waitFor("Delete reel").performClick()
        waitFor("No reels yet")
        // Deleting through the UI removes the document, so the lookup by title finds nothing.
        assertEquals(null, postDoc(title))
    }

    @Test
    fun followingACreatorShowsOnTheirHeader() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        signIn(alice)
        // The post is created through the repository while Alice is signed in, so the feed Bob
        // opens has her as an author he can tap.
        runBlocking { repo.createInstaPost("Hello $tag", "", "", "", "", emptyList(), "post", "", 1f) }
        openInstaAs(bob)
        waitFor(alice.displayName).performClick()
        waitFor("0 followers")
        rule.onNodeWithText("Follow").performClick()
        waitFor("1 followers")
        waitFor("Following")
        // The follow is checked in the store as well: Alice's followers list must hold Bob's id.
        val followers = runBlocking { repo.firestore.collection("users").document(alice.id).get().await() }.get("followers")
        assertEquals(listOf(bob.id), followers)
    }

    @Test
    fun theFeedProfileEditSavesTheBio() {
        val alice = newTestUser(repo, "Alice")
        openInstaAs(alice)
        waitFor("Profile").performClick()
        waitFor("Edit profile").performClick()
        waitFor("Bio").performTextInput("Sketches and sunsets")
        rule.onNodeWithText("Save").performClick()
        waitFor("Sketches and sunsets")
        rule.waitUntil(5_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == "Profile updated ✨" }
        assertEquals("Sketches and sunsets", runBlocking { repo.firestore.collection("users").document(alice.id).get().await() }.getString("feedBio"))
    }

    @Test
    fun aVideoOverTheSizeLimitIsRefused() {
        openInstaAs(newTestUser(repo, "Alice"))
        waitFor("Create").performClick()
        waitFor("Reel").performClick()
        // 800 KiB is 819,200 bytes, a size the test expects the app to refuse with a toast.
        pickVideo(800 * 1024)
        // The toast is posted from the IO thread to the main looper, which only the UI checks drain.
        rule.waitUntil(5_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast()?.startsWith("Please pick a shorter video clip") == true }
        // The picker button is still shown, so the clip was not taken.
        assertTrue(shown("Pick video"))
    }

    @Test
    fun aStorySharedFromTheFeedIsSeenAndLikedByTheOtherUser() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        switchTestUser(repo, alice)
        // The chat is created before Alice shares her story, so the two users are already
        // connected when Bob looks for it.
        runBlocking { repo.createOrGetDirectChat(bob) }
        openInstaAs(alice)
        waitFor("Your story").performClick()
        waitFor("Write a story").performTextInput("Sunset $tag")
        waitFor("Share story").performClick()
        // The share control disappearing is taken as the sign that the story was sent before
        // Alice's activity is closed.
        rule.waitUntil(5_000) { !shown("Share story") }
        scenario?.close()
        openInstaAs(bob)
        waitFor(alice.displayName).performClick()
        waitFor("Sunset $tag")
        waitFor("Like story").performClick()
        rule.waitUntil(5_000) {
            // Polls the story's document until its reactions map Bob's id to a heart, which is the
            // write that "Like story" is expected to make.
            runBlocking { repo.firestore.collection("statuses").whereEqualTo("text", "Sunset $tag").get().await().documents }
                .singleOrNull()?.get("reactions") == mapOf(bob.id to "❤️")
        }
    }

    @Test
    fun theReelsTabFollowsItsSwitch() {
        val config = repo.firestore.collection("app_config").document("global_config")
        // The finally block deletes the config document even when an assertion fails, so
        // isReelsEnabled never carries into other tests.
        try {
            val alice = newTestUser(repo, "Alice")
            runBlocking { config.set(mapOf("isReelsEnabled" to false)).await() }
            openInstaAs(alice)
            waitFor("Profile")
            assertFalse(shown("Reels"))
            runBlocking { config.set(mapOf("isReelsEnabled" to true)).await() }
            // The app is opened again after the switch is turned on, and the Reels tab must then
            // appear.
            openInstaAs(alice)
            waitFor("Reels")
        } finally {
            runBlocking { config.delete().await() }
        }
    }
}
