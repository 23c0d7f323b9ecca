/*
 * Drives Settings, QR scanning, backups, desktop linking and the card feature through MainActivity
 * under Robolectric with native graphics, and checks what lands in Firestore and in other users'
 * views. Results that other threads post to the main looper only become visible after the looper
 * is idled. shown is overridden to idle the looper before every check, and waitFor polls through
 * it with a longer timeout. Gallery scans are simulated by writing a bitmap to the cache and
 * handing its URI back as the result of the picker activity the app started. Toasts are read from
 * Robolectric's shadow through waitToast.
 */
package com.dorvefen.app.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorvefen.app.AppUiTest
import com.dorvefen.app.MainActivity
import com.dorvefen.app.drawWindow
import com.dorvefen.app.newTestUser
import com.dorvefen.app.switchTestUser
import com.dorvefen.app.util.MediaHelper
import com.dorvefen.app.util.QrCodeHelper
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.UUID

/** Settings, QR codes and desktop linking, driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsScreenTest : AppUiTest() {
    /** Runs what other threads posted to the main looper (the QR resolver's results), then looks. */
    override fun shown(text: String) = idleMain().let { super.shown(text) }
    /**
     * Runs every task already queued on the main looper, which Robolectric does not do on its own
     * while the test thread waits.
     */
    private fun idleMain() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Polls for up to 10 seconds through the overridden shown, so each poll also idles the main
     * looper, and returns the first matching node.
     */
    override fun waitFor(text: String): SemanticsNodeInteraction {
        rule.waitUntil(10_000) { shown(text) }
        return nodes(text).onFirst()
    }
    /**
     * Reads any document by its full slash-separated path, such as "users/<id>", blocking until
     * the read completes.
     */
    private fun doc(path: String) = runBlocking { repo.firestore.document(path).get().await() }

    /** Opens Settings from the main menu and taps the row [row], scrolled into view. */
    private fun settingsRow(row: String) {
        // Settings is opened from the overflow menu only when it is not already on screen, so
        // consecutive rows can be tapped without going back.
        if (!shown("Settings")) {
            waitFor("More options").performClick()
            waitFor("Settings").performClick()
        }
        rule.waitUntil(10_000) { rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        // Unlike the profile sheet test, this uses the first scrollable container found.
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(row))
        waitFor(row).performClick()
    }

    /** Scans, from a gallery image, a QR code that holds [payload]. */
    private fun scanFromGallery(payload: String) = scanFromGallery(QrCodeHelper.generateQrBitmap(payload)!!)

    /** Scans the gallery image [image]. */
    private fun scanFromGallery(image: Bitmap) {
        // A random file name keeps the images from several scans in one run apart.
        val file = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "qr_${UUID.randomUUID()}.png")
        // The bitmap is saved as lossless PNG, so the scanner decodes the same pixels that were
        // generated.
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        settingsRow("Scan QR code")
        waitFor("Scan from gallery").performClick()
        // Robolectric starts no real picker. The test takes the intent the activity started for a
        // result and delivers RESULT_OK with the image's file URI, as if the user had picked it.
        scenario!!.onActivity { act ->
            val shadow = shadowOf(act)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    private fun waitToast(text: String) {
        // A timeout here is swallowed on purpose. The assertion that follows then fails with the
        // toast text actually shown, not with a bare timeout.
        runCatching { rule.waitUntil(10_000) { idleMain(); ShadowToast.getTextOfLatestToast() == text } }
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aProfileEditAndReadReceiptsOffAreStoredAndSeenByAnotherUser() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        val newName = "Alicia " + UUID.randomUUID().toString().take(4)
        openAppAs(alice)
        settingsRow(alice.displayName)
        waitFor("Edit profile")
        // The name field is cleared first, so the new name replaces the old one instead of being
        // appended to it.
        rule.onNode(hasText("Name") and hasSetTextAction()).performTextClearance()
        rule.onNode(hasText("Name") and hasSetTextAction()).performTextInput(newName)
        rule.onNodeWithText("Save").performClick()
        waitToast("Profile updated successfully! ✨")
        settingsRow("Read receipts")
        // Tapping the row turns read receipts off, and the test waits until the stored flag is
        // false.
        rule.waitUntil(10_000) { doc("users/${alice.id}").getBoolean("readReceiptsEnabled") == false }
        assertEquals(newName, doc("users/${alice.id}").getString("displayName"))

        // Bob finds the new name; Alice reads his message, which stays "delivered" for him.
        openAppAs(bob)
        waitFor("Explore").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(newName)
        waitFor(newName)
        // A direct chat is created and a message is sent, with bob's display name passed as the
        // sender name.
        val chat = runBlocking { repo.createOrGetDirectChat(alice).also { repo.sendMessage(it.id, "ping", bob.displayName) } }
        openAppAs(alice)
        waitFor(bob.displayName).performClick()
        waitFor("ping")
        val msgs = "chats/${chat.id}/messages"
        // A set readBy field means alice's open chat has recorded the read. Even so, the status
        // must stay "delivered" because her read receipts are off.
        rule.waitUntil(10_000) { runBlocking { repo.firestore.collection(msgs).get().await() }.documents.single().get("readBy") != null }
        assertEquals("delivered", runBlocking { repo.firestore.collection(msgs).get().await() }.documents.single().getString("status"))
    }

    @Test
    fun aChatWithoutItsOwnWallpaperShowsTheDefaultOne() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        switchTestUser(repo, alice)
        runBlocking {
            repo.createOrGetDirectChat(bob)
            // A solid red square is stored as the default wallpaper for all chats, and the chat
            // itself gets no wallpaper of its own.
            repo.setGlobalChatWallpaperImage(MediaHelper.bitmapToBase64(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }, 1080, 80))
        }
        openAppAs(alice)
        waitFor(bob.displayName).performClick()
        waitFor("Message")
        rule.waitForIdle()
        var middle = 0
        // Renders the whole window to a bitmap and samples its centre pixel, which should fall on
        // the wallpaper behind the empty message list.
        scenario!!.onActivity { act -> drawWindow(act.window.decorView).let { middle = it.getPixel(it.width / 2, it.height / 2) } }
        // Any strongly red pixel passes, which allows for scaling and compression changing the
        // exact colour.
        assertTrue(Color.red(middle) > 200 && Color.green(middle) < 60 && Color.blue(middle) < 60)
    }

    @Test
    fun aBackupIsMadeAndTheChatsAreRestored() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        switchTestUser(repo, alice)
        val chat = runBlocking { repo.createOrGetDirectChat(bob).also { repo.sendMessage(it.id, "keep me", alice.displayName) } }
        openAppAs(alice)
        settingsRow("Back up now")
        // The summary shows the number of chats backed up, and this user has exactly one.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("1 chats", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        assertNotNull(doc("users/${alice.id}").getTimestamp("lastBackupTime"))
        assertEquals(1L, doc("chat_backups/${alice.id}").getLong("totalChats"))
        // The count is at least one, not exactly one, because it includes the message sent above.
        assertTrue(doc("chat_backups/${alice.id}").getLong("totalMessages")!! >= 1L)

        // Emptying the local store means any chat found afterwards must have come back from the
        // cloud backup.
        repo.localStore.clearAll()
        rule.onNodeWithText("Restore chats").performClick()
        waitToast("Chats restored from cloud!")
        assertTrue(repo.localStore.getAllChats(alice.id).any { it.id == chat.id })
        // Going back to the chat list should show the restored direct chat.
        rule.onNodeWithContentDescription("Back").performClick()
        waitFor(bob.displayName)
    }

    @Test
    fun aUserQrFromAnImageOpensThatUser() {
        val bob = newTestUser(repo, "Bob")
        openAppAs(newTestUser(repo, "Alice"))
        scanFromGallery(QrCodeHelper.buildUserQrPayload(bob.id, bob.username))
        // A recognised user QR opens that user's profile, which shows "@username", a newline, and
        // then the about text.
        waitFor("@${bob.username}\n${bob.about}")
        rule.onNodeWithText("Message").performClick()
        waitFor("Back")
        rule.onNodeWithText(bob.displayName).assertExists()
    }

    @Test
    fun theGroupsInviteQrAndWebLinkJoinTheGroup() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        val cara = newTestUser(repo, "Cara")
        val title = "Club " + UUID.randomUUID().toString().take(6)
        switchTestUser(repo, bob)
        val group = runBlocking { repo.createGroupChat(title = title, memberProfiles = emptyList()) }
        openAppAs(bob)
        waitFor(title).performClick()
        waitFor("Back")
        waitFor(title).performClick()
        // Waits for more than one scrollable container, meaning the sheet's list exists beside the
        // chat's. The later one is then scrolled.
        rule.waitUntil(5_000) { rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().size > 1 }
        rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("Invite via link"))
        waitFor("Invite via link").performClick()
        waitFor("Invite QR code")
        lateinit var screen: Bitmap
        // Captures the screen with the invite dialog and its QR code, and later scans it from the
        // gallery. The QR is therefore read from what the app actually drew.
        scenario!!.onActivity { screen = drawWindow(it.window.decorView, withDialogs = true) }
        rule.onNodeWithText("Share link").performClick()
        var link: String? = null
        rule.waitUntil(5_000) {
            // Share link starts a chooser whose EXTRA_INTENT carries the share intent, and that
            // intent's EXTRA_TEXT is the link. nextStartedActivity returns each started activity
            // once, so a link already found is kept on later polls.
            link = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
                ?.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.getStringExtra(Intent.EXTRA_TEXT) ?: link
            link != null
        }

        openAppAs(alice)
        scanFromGallery(screen)
        // Scanning an invite QR joins the group at once and reports it in a toast.
        waitToast("Joined $title")
        waitFor("Back")
        rule.onNodeWithText(title).assertExists()

        // The old activity is closed, and a fresh one is launched with the shared link as an
        // ACTION_VIEW intent, which is how an opened web link arrives.
        scenario?.close()
        switchTestUser(repo, cara)
        scenario = ActivityScenario.launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java))
        waitFor("Back")
        waitFor(title)
        // Compared as a set because the order of participantIds depends on the order in which
        // members joined.
        assertEquals(setOf(bob.id, alice.id, cara.id), (doc("chats/${group.id}").get("participantIds") as List<*>).toSet())
    }

    @Test
    fun aDesktopLinkIsApprovedAndThenUnlinked() {
        val alice = newTestUser(repo, "Alice")
        val sessionId = "dlink_" + UUID.randomUUID().toString().take(8)
        // The pending session document is created here, standing in for the record a desktop would
        // create before showing its QR.
        runBlocking { repo.firestore.collection("desktop_link_sessions").document(sessionId).set(mapOf("status" to "pending")).await() }
        openAppAs(alice)
        scanFromGallery(QrCodeHelper.buildDesktopLinkPayload(sessionId, "Office PC"))
        waitFor("Link this desktop?")
        // Approving stores the user on the session and the session on the user, as the three
        // assertions below check.
        rule.onNodeWithText("Link desktop").performClick()
        waitFor("Office PC")
        assertEquals("approved", doc("desktop_link_sessions/$sessionId").getString("status"))
        assertEquals(alice.id, doc("desktop_link_sessions/$sessionId").getString("userId"))
        assertEquals(sessionId, doc("users/${alice.id}").getString("activeDesktopSessionId"))

        // Logging the desktop out marks the session "unlinked" instead of deleting it.
        rule.onNodeWithText("Log out desktop").performClick()
        waitFor("No desktop linked")
        assertEquals("unlinked", doc("desktop_link_sessions/$sessionId").getString("status"))
    }

    @Test
    fun anUnknownQrSaysSo() {
        openAppAs(newTestUser(repo, "Alice"))
        // Random words form no payload the app recognises.
        scanFromGallery("just some words " + UUID.randomUUID())
        waitToast("Pookie Chat profile not found")
        // After the failure the scan screen stays open.
        rule.onNodeWithText("Scan from gallery").assertExists()
    }

    @Test
    fun thePookieCardKeepsItsStyleAndIsSentToAChat() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        switchTestUser(repo, alice)
        val chat = runBlocking { repo.createOrGetDirectChat(bob) }
        openAppAs(alice)
        settingsRow("My Pookie Card")
        // Picking the "💎" style must be stored as pookieCardType "DIAMOND".
        waitFor("💎").performScrollTo().performClick()
        rule.onNode(hasText("Date of Birth (Optional)") and hasSetTextAction()).performScrollTo().performTextInput("14 Feb 2004")
        rule.onNodeWithText("Save card style").performScrollTo().performClick()
        waitToast("Pookie Card style & DOB saved!")
        assertEquals("DIAMOND", doc("users/${alice.id}").getString("pookieCardType"))
        assertEquals("14 Feb 2004", doc("users/${alice.id}").getString("dob"))

        // "Send in Chat" opens a chat picker, and tapping the contact sends the card there.
        rule.onNodeWithText("Send in Chat").performScrollTo().performClick()
        waitFor(bob.displayName).performClick()
        waitFor("Back")
        val msg = runBlocking { repo.firestore.collection("chats/${chat.id}/messages").get().await() }.documents.single()
        assertEquals("pookie_card", msg.getString("mediaType"))
        // The message stores the card as JSON text, and its cardType matches the style saved
        // above.
        assertEquals("DIAMOND", org.json.JSONObject(msg.getString("pookieCardJson")!!).getString("cardType"))

        openAppAs(bob)
        waitFor(alice.displayName).performClick()
        waitFor("Back")
        // The recipient opens the card from the chat bubble. The card must show the saved date of
        // birth and the sender's username.
        waitFor("🪪 Pookie Card").performClick()
        waitFor("🎂 14 Feb 2004")
        rule.onNodeWithText("@${alice.username}").assertExists()
    }
}
