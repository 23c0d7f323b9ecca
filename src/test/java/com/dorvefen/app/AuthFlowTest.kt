/*
 * Robolectric tests of sign-in, registration and session rules, some typing into MainActivity's
 * Compose screens and some calling DorvefenRepository directly inside runBlocking. Every test
 * starts signed out, and each instance adds a random eight-character tag to its e-mails, usernames
 * and phone number so accounts from different tests never collide. UI steps wait for a text to
 * appear, for at most ten seconds, before they act. Results are then checked through repository
 * state or by reading Firestore documents back.
 */
package com.dorvefen.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorvefen.app.data.AccountDeletedException
import com.dorvefen.app.data.ActiveOnAnotherPhoneException
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.data.SavedAccountStore
import com.dorvefen.app.model.UserProfile
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

/** Sign-in, registration and the session, driven through MainActivity on the in-memory stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    /**
     * An empty rule, because the activity is started by ActivityScenario and not by the rule; it
     * is still needed to find and drive the nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Lazy, so the repository is built from the application context only when a test first uses
     * it.
     */
    private val repo by lazy { DorvefenRepository(ApplicationProvider.getApplicationContext()) }
    /**
     * The first eight hex digits of a UUID with hyphens removed, for example "3f9a1c2e", which
     * makes names like ann_3f9a1c2e.
     */
    private val tag = UUID.randomUUID().toString().replace("-", "").take(8)

    /**
     * Every test begins signed out, so a launched activity opens on the signed-out screen unless
     * the test registers first.
     */
    @Before fun signedOut() = FirebaseAuth.getInstance().signOut()

    private fun register(name: String = "ann"): UserProfile = runBlocking {
        repo.registerWithEmail("${name}_$tag@example.com", "secret123", "${name}_$tag", name.replaceFirstChar { it.uppercase() })
    }

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Polls the semantics tree until at least one node carries the text and fails after 10 000 ms;
     * with substring set, part of a longer message is enough.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Reads the stored user document so a test can check what the screens wrote.
     */
    private fun user(uid: String) = runBlocking { repo.firestore.collection("users").document(uid).get().await() }

    /**
     * Registration has three steps: name, e-mail and password, then username, then confirmation.
     * Its result is checked on the signed-in user's document.
     */
    @Test
    fun registerThroughTheScreenLandsOnTheMainScreen() {
        launch()
        waitFor("Pookie Chat")
        rule.onNodeWithText("Register").performClick()
        rule.onNodeWithText("Your name").performTextInput("Bea")
        rule.onNodeWithText("Email").performTextInput("bea_$tag@example.com")
        rule.onNodeWithText("Password (6+ characters)").performTextInput("secret123")
        // The buttons are scrolled into view first, because a click on a node outside the viewport
        // is not delivered.
        rule.onNodeWithText("Next").performScrollTo().performClick()
        waitFor("Username")
        rule.onNodeWithText("Username").performTextInput("bea_$tag")
        rule.onNodeWithText("Next").performScrollTo().performClick()
        rule.onNodeWithText("Create account").performScrollTo().performClick()
        waitFor("Explore")
        assertEquals("bea_$tag", user(repo.currentUserId).getString("username"))
    }

    @Test
    fun signOutThenSignInAgainWithTheSamePasswordAndNotAWrongOne() {
        val ann = register()
        launch()
        waitFor("Explore")
        rule.onNodeWithContentDescription("More options").performClick()
        rule.onNodeWithText("Sign out").performClick()
        // After sign-out the screen offers the remembered account ("Continue as …") rather than an
        // empty form.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Continue as", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(repo.isLoggedIn)
        // Without a keystore key the remembered account keeps no password, not even as Base64.
        val stored = ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSharedPreferences("dorvefen_device_and_accounts", 0).getString("saved_accounts_json", "")!!
        // The Base64 form with NO_WRAP is the exact string such an encoding would leave in the
        // JSON, so its absence rules that encoding out.
        assertFalse(stored.contains(android.util.Base64.encodeToString("secret123".toByteArray(), android.util.Base64.NO_WRAP)))
        rule.onNodeWithText("Email").performTextInput(ann.email)
        rule.onNodeWithText("Password").performTextInput("wrong-one")
        rule.onNodeWithTag("auth_login_button").performScrollTo().performClick()
        // A wrong password shows the error message and leaves the session signed out.
        waitFor("password is invalid", substring = true)
        assertFalse(repo.isLoggedIn)
        // The field is cleared first; otherwise the right password would be appended to
        // "wrong-one".
        rule.onNodeWithText("Password").performTextClearance()
        rule.onNodeWithText("Password").performTextInput("secret123")
        rule.onNodeWithTag("auth_login_button").performScrollTo().performClick()
        waitFor("Explore")
        assertEquals(ann.id, repo.currentUserId)
    }

    /**
     * Registers directly through the repository; the second and third attempts must fail without
     * touching the first account's session.
     */
    @Test
    fun aTakenUsernameOrEmailIsRefused() = runBlocking {
        val ann = repo.registerWithEmail("ann.lee.$tag@gmail.com", "secret123", "ann_$tag", "Ann")
        // "ANN_<tag>" differs from the first username only in case, and it is still refused as
        // taken.
        val byName = runCatching { repo.registerWithEmail("other_$tag@example.com", "secret123", "ANN_$tag", "Other") }
        assertTrue(byName.exceptionOrNull()?.message.orEmpty().contains("already taken"))
        // The same Gmail box with dots and a +suffix is the same e-mail.
        val byMail = runCatching { repo.registerWithEmail("annlee$tag+x@gmail.com", "secret123", "other_$tag", "Other") }
        assertTrue(byMail.exceptionOrNull()?.message.orEmpty().startsWith("Only 1 account"))
        // Both refusals leave the first account signed in.
        assertEquals(ann.id, repo.currentUserId)
    }

    /**
     * The account is deleted while the app is open, and the app has to notice without any tap.
     */
    @Test
    fun aDeletedAccountIsSignedOutWithItsMessage() {
        val ann = register()
        launch()
        waitFor("Explore")
        runBlocking {
            // The deletion mark goes in before the user document is removed; the screen must then
            // show the admin-deletion message and return to the sign-in form.
            repo.firestore.collection("deleted_accounts").document(ann.id).set(mapOf("canonicalEmail" to ann.canonicalEmail)).await()
            repo.firestore.collection("users").document(ann.id).delete().await()
        }
        waitFor("permanently deleted by Admin", substring = true)
        rule.onNodeWithTag("auth_login_button").assertExists()
        assertFalse(repo.isLoggedIn)
        // The deleted uid is also removed from the device's remembered accounts.
        assertTrue(SavedAccountStore(ApplicationProvider.getApplicationContext()).getSavedAccounts().none { it.uid == ann.id })
    }

    @Test
    fun aNewPhoneNumberPicksItsUsernameAndLandsOnTheMainScreen() {
        launch()
        waitFor("Pookie Chat")
        // The tag after "+91 98" makes the number unique to this run, so it is always a new
        // account.
        rule.onNodeWithText("Phone number").performTextInput("+91 98$tag")
        rule.onNodeWithText("Send code").performScrollTo().performClick()
        rule.onNodeWithText("SMS code").performTextInput("123456")
        rule.onNodeWithText("Verify").performScrollTo().performClick()
        waitFor("Choose a username")
        // Whatever the username field already holds is cleared before the chosen name is typed.
        rule.onNodeWithText("Username").performTextClearance()
        rule.onNodeWithText("Username").performTextInput("phone_$tag")
        rule.onNodeWithText("Continue").performClick()
        waitFor("Explore")
        assertEquals("phone_$tag", user(repo.currentUserId).getString("username"))
    }

    @Test
    fun anAccountOnlineOnAnotherPhoneIsRefused() = runBlocking {
        val ann = register()
        // Writes another device's session onto the user and marks it online, so the next sign-in
        // finds the account held elsewhere.
        repo.firestore.collection("users").document(ann.id).update(mapOf("activePhoneDeviceId" to "ph_other",
            "activePhoneDeviceName" to "Pixel 9", "activePhoneSessionToken" to "other", "isOnline" to true)).await()
        repo.signOut()
        try {
            // Sign-in has to throw ActiveOnAnotherPhoneException carrying the device name written
            // above, and it must not leave a session behind.
            repo.signInWithEmail(ann.email, "secret123")
            fail("signed in while another phone holds the session")
        } catch (e: ActiveOnAnotherPhoneException) {
            assertEquals("Pixel 9", e.activeDeviceName)
        }
        assertFalse(repo.isLoggedIn)
    }

    @Test
    fun googleSignInMakesTheAccountOnceAndRefusesItAfterDeletion() = runBlocking {
        // The first Google sign-in creates the account, so isNew is true; the same token and
        // e-mail later return the same id with isNew false.
        val (first, isNew) = repo.signInWithGoogle("token_$tag", "gina.$tag@gmail.com", "Gina")
        assertTrue(isNew)
        repo.signOut()
        assertEquals(first.id to false, repo.signInWithGoogle("token_$tag", "gina.$tag@gmail.com", "Gina").let { it.first.id to it.second })
        repo.firestore.collection("deleted_accounts").document(first.id).set(mapOf("canonicalEmail" to first.canonicalEmail)).await()
        repo.firestore.collection("users").document(first.id).delete().await()
        repo.signOut()
        // Once the account carries the deletion mark and its user document is gone, Google sign-in
        // throws AccountDeletedException and stays signed out.
        assertTrue(runCatching { repo.signInWithGoogle("token_$tag", "gina.$tag@gmail.com", "Gina") }.exceptionOrNull() is AccountDeletedException)
        assertFalse(repo.isLoggedIn)
    }
}
