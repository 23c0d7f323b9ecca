/*
 * Tests each media kind of the chat composer, namely gallery photo, dropped location pin, poll,
 * voice note and stickers. Alice sends each one through the UI, then the test checks the stored
 * message documents and Bob's screen. chatBetweenTwo fills the lateinit fields alice, bob and
 * chatId. It must run first in each test, because messages() and openChatAs read those fields.
 * System pickers are answered by pick, and native graphics mode gives the generated PNG and its
 * crop real pixels.
 */
package com.dorvefen.app.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dorvefen.app.AppUiTest
import com.dorvefen.app.model.Message
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.model.toMessageCompat
import com.dorvefen.app.newTestUser
import com.dorvefen.app.switchTestUser
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The chat's media: each kind is sent by Alice from the composer and shows on Bob's screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatMediaTest : AppUiTest() {
    /**
     * Application context used for the cache directory and for granting permissions.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Set by chatBetweenTwo. Reading any of these three fields before that throws.
     */
    private lateinit var alice: UserProfile
    private lateinit var bob: UserProfile
    private lateinit var chatId: String

    /** Alice and Bob with a direct chat; MainActivity opened on it as [first]. */
    private fun chatBetweenTwo(first: (UserProfile, UserProfile) -> UserProfile = { a, _ -> a }) {
        alice = newTestUser(repo, "Alice")
        bob = newTestUser(repo, "Bob")
        switchTestUser(repo, alice)
        // The chat is created while Alice is signed in, and its id is kept for messages().
        chatId = runBlocking { repo.createOrGetDirectChat(bob).id }
        // The screen opens as whichever user first picks, which is Alice by default.
        openChatAs(first(alice, bob))
    }

    /** Starts MainActivity signed in as [user] on their own phone and opens the chat with the other one. */
    private fun openChatAs(user: UserProfile) {
        openAppAs(user)
        // The chat row is found by the other user's name. Attach appearing shows the composer is
        // open.
        waitFor((if (user == alice) bob else alice).displayName).performClick()
        waitFor("Attach")
    }

    private fun attach(item: String) {
        waitFor("Attach").performClick()
        waitFor(item).performClick()
    }

    private fun type(label: String, value: String) =
        rule.onAllNodes(hasSetTextAction() and hasText(label)).onFirst().performTextInput(value)

    /** Answers the picker the screen just launched with [uri], as the system picker would. */
    private fun pick(uri: Uri) {
        // Going idle first lets the click that launched the picker run.
        rule.waitForIdle()
        scenario!!.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult
            // The latest activity started for a result is answered with RESULT_OK and an Intent
            // whose data is the Uri. If none was started, started is null and the test fails here.
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    private fun pngFile(): Uri {
        // nanoTime in the name keeps two picks in one test from sharing a file.
        val file = File(app.cacheDir, "picked_${System.nanoTime()}.png")
        val bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // A 40 by 30 pixel bitmap filled red is written out as a PNG.
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private fun messages(): List<Message> = runBlocking {
        // Reads every message of the chat. Documents for which toMessageCompat returns null are
        // dropped.
        repo.firestore.collection("chats").document(chatId).collection("messages").get().await().documents.mapNotNull { it.toMessageCompat() }
    }

    @Test
    fun aPhotoFromTheGalleryIsCroppedSentAndShown() {
        chatBetweenTwo()
        attach("Gallery")
        pick(pngFile())
        // The picked photo passes through the crop screen before it is sent.
        waitFor("Crop & Edit Photo")
        rule.onNode(hasText("Send")).performClick()
        // The sent image is stored inline as a base64 JPEG data URL, although a PNG was picked.
        rule.waitUntil(5_000) { messages().any { it.mediaType == "image" && it.mediaUrl.startsWith("data:image/jpeg;base64,") } }

        openChatAs(bob)
        waitFor("Photo").performClick()
        // Bob's bubble is labelled Photo and opens a full screen view.
        waitFor("Full screen photo")
    }

    @Test
    fun aDroppedPinIsSentAsALocation() {
        chatBetweenTwo()
        attach("Location")
        rule.onNode(hasTestTag("location_pin_map")).performClick()
        // The pin's coordinates are shown with five decimals before sending.
        waitFor("20.59370, 78.96290")
        rule.onNode(hasText("Send location")).performClick()
        rule.waitUntil(5_000) { messages().any { it.mediaType == "location" } }
        val sent = messages().single()
        // The stored latitude is a double, so it is compared within 1e-6.
        assertEquals(20.5937, sent.latitude, 1e-6)

        openChatAs(bob)
        // Bob's bubble shows a pin emoji with the same five-decimal coordinates.
        waitFor("📍 20.59370, 78.96290")
    }

    @Test
    fun aPollIsSentAndTheOtherUsersVoteIsCounted() {
        chatBetweenTwo()
        attach("Poll")
        type("Question", "Favourite colour?")
        type("Option 1", "Red")
        type("Option 2", "Blue")
        rule.onNode(hasText("Send poll")).performClick()
        // The poll dialog closing marks the send as done.
        rule.waitUntil(5_000) { !shown("Create poll") }
        val poll = messages().single()
        assertEquals(listOf("Red", "Blue"), poll.pollOptions)
        val unread = runBlocking { repo.firestore.collection("chats").document(chatId).get().await().get("unreadCounts") } as Map<*, *>
        // Bob's entry in unreadCounts is 1 after this one message. The value is read as Number and
        // widened, because Firestore returns integers as Long.
        assertEquals(1L, (unread[bob.id] as Number).toLong())

        openChatAs(bob)
        waitFor("📊 Favourite colour?")
        // Each option label carries its vote count in parentheses. Tapping Blue takes it from 0 to
        // 1.
        waitFor("Blue  (0)").performClick()
        waitFor("Blue  (1)")
        // Votes are stored as a map from voter id to option index as a string. Bob's vote for the
        // second option is therefore "1".
        assertEquals(mapOf(bob.id to "1"), messages().single().pollVotes)

        openChatAs(alice)
        waitFor("Blue  (1)")
        // Alice sees Bob's vote and the total of voters.
        waitFor("1 voted")
    }

    @Test
    fun aPollWithOneOptionFailsAndTheDialogKeepsItsInput() {
        chatBetweenTwo()
        attach("Poll")
        type("Question", "Lunch?")
        type("Option 1", "Pizza")
        rule.onNode(hasText("Send poll")).performClick()
        rule.waitForIdle()
        assertTrue(shown("Create poll") && shown("Lunch?") && shown("Pizza"))
        // With a single option the send is refused: the dialog stays open with both inputs, and no
        // message is written.
        assertTrue(messages().isEmpty())
    }

    @Test
    fun aRecordedVoiceNoteIsSentAndShowsAPlayButton() {
        chatBetweenTwo()
        // The microphone permission is granted in advance, so no request is shown.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        waitFor("Record voice note").performClick()
        waitFor("Stop recording")
        // No microphone here: the recorder's output file gets the bytes a recording would have.
        app.cacheDir.listFiles { f -> f.name.startsWith("record_") }!!.maxBy { it.lastModified() }.writeBytes(ByteArray(64) { it.toByte() })
        // Stopping makes the recorder's file into the message.
        rule.onNode(hasContentDescription("Stop recording")).performClick()
        rule.waitUntil(5_000) { messages().any { it.mediaType == "audio" } }
        // The voice note is stored inline as a base64 MP4 audio data URL.
        assertTrue(messages().single().mediaUrl.startsWith("data:audio/mp4;base64,"))

        openChatAs(bob)
        waitFor("Play")
        waitFor("Voice note 0:01")
    }

    @Test
    fun aCatalogueStickerIsSentAndShown() {
        chatBetweenTwo()
        attach("Sticker")
        // A catalogue sticker is sent by the tap alone, with no confirm step.
        waitFor("Pepe Happy").performClick()
        rule.waitUntil(5_000) { messages().any { it.mediaType == "sticker" } }

        openChatAs(bob)
        // Bob's bubble shows this text for the sticker tapped as "Pepe Happy".
        waitFor("🐸 Feels Good Man")
    }

    @Test
    fun aStickerMadeFromAPictureIsSavedAndSent() {
        chatBetweenTwo()
        attach("Sticker")
        waitFor("My Stickers").performClick()
        waitFor("Create sticker").performClick()
        rule.onNode(hasTestTag("pick_photo_sticker_button")).performClick()
        // The photo button launches a picker, which pick answers.
        pick(pngFile())
        waitFor("Custom Sticker Preview")
        type("Sticker Title", "Red cat")
        rule.onNode(hasTestTag("save_and_send_sticker_button")).performClick()
        rule.waitUntil(5_000) { messages().any { it.mediaType == "sticker" } }
        // Alice's local store keeps the sticker under its title, with a preview that is an image
        // data URL.
        assertTrue(repo.localStore.getCustomStickers().any { it.name == "Red cat" && it.previewBase64.startsWith("data:image") })

        openChatAs(bob)
        waitFor("Sticker").performClick()
        waitFor("Add to My Stickers").performClick()
        // The wait passes once a sticker titled "Red cat" is in repo.localStore after Bob's tap.
        rule.waitUntil(5_000) { repo.localStore.getCustomStickers().any { it.name == "Red cat" } }
    }
}
