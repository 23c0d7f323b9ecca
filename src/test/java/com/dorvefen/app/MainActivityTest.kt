/*
 * Renders MainActivity under Robolectric with native graphics, so the views draw real pixels that
 * can be saved as PNG files. It uses repo, rule, scenario, waitFor, shownTexts and drawWindow from
 * AppUiTest, together with the newTestUser and switchTestUser helpers. The first test builds the
 * activity directly and checks the texts it shows. The second test prepares a signed-in admin with
 * one chat, then relaunches the activity for each area so every screenshot starts from the main
 * screen.
 */
package com.dorvefen.app

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: MainActivity under Robolectric. Signed out it prints the texts of its first screen and saves
 * target/start-screen.png; signed in with a user the run creates it saves the main screen and one screen per
 * area under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest : AppUiTest() {
    @Test
    fun startsWithTheAppAndComposesTheFirstScreen() {
        // setup() takes the activity through create, start and resume; idling the main looper then
        // runs the posted work, so the first composition is finished before its texts are read.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.application is DorvefenApplication)

        val texts = shownTexts(activity.window.decorView)
        println("FIRST SCREEN TEXTS: $texts")
        // The failure message lists every text found, which shows what the screen rendered
        // instead.
        assertTrue("texts were $texts", "Pookie Chat" in texts)
        save(activity.window.decorView, File("target/start-screen.png"))
    }

    @Test
    fun signedInItShowsTheMainScreenAndOneScreenPerArea() {
        val friend = newTestUser(repo, "Friend")
        val me = newTestUser(repo, "Starter")
        // The admin flag makes the "Admin Panel" menu entry available for the admin-panel
        // screenshot.
        runBlocking { repo.firestore.collection("users").document(me.id).update("isAdmin", true).await() }
        switchTestUser(repo, me)
        runBlocking {
            // This message puts the friend's chat on the chat list, so tapping the friend's name
            // there finds it.
            repo.sendMessage(repo.createOrGetDirectChat(friend).id, "Hello from the start", me.displayName)
        }
        // Opens the overflow menu and then picks the named entry.
        val menu = { item: String -> tap("More options"); tap(item) }
        // A linked map keeps the insertion order, so screens are opened and saved in the order
        // listed; "main-screen" does nothing and captures the list as it opens.
        val areas = linkedMapOf<String, () -> Unit>(
            "main-screen" to {},
            "chat-detail" to { tap(friend.displayName); waitFor("Hello from the start") },
            "profile-sheet" to { tap(friend.displayName); waitFor("Back"); tap(friend.displayName) },
            "explore" to { tap("Explore") },
            "status-and-channels" to { tap("Updates"); waitFor("My status") },
            "call-log" to { tap("Calls") },
            "insta-mode" to { menu("Insta mode"); waitFor("Pookie Feed") },
            "settings" to { menu("Settings"); waitFor("Privacy") },
            "admin-panel" to { menu("Admin Panel") },
            "communities" to { menu("Communities") },
            "pookie-map" to { menu("Pookie Map") },
            "shop" to { menu("Shop") },
            "study-hub" to { menu("Study Hub"); waitFor("1. Hydrogen") },
            "ai-helper" to { menu("Pookie AI") },
        )
        for ((area, open) in areas) {
            // The previous activity is closed before the next launch, so only one is alive at a
            // time; on the first pass scenario may still be null.
            scenario?.close()
            scenario = ActivityScenario.launch(MainActivity::class.java)
            // Every area starts from the loaded chat list.
            waitFor("Chats")
            open()
            // Lets pending recompositions and animations settle so the picture shows the finished
            // screen.
            rule.waitForIdle()
            scenario!!.onActivity { save(it.window.decorView, File("target/screens/$area.png"), withDialogs = true) }
        }
        println("SCREENS: ${File("target/screens").list()?.sorted()}")
    }

    /**
     * Waits for the text, then clicks the node that waitFor returns.
     */
    private fun tap(text: String) = waitFor(text).performClick()

    private fun save(v: View, file: File, withDialogs: Boolean = false) {
        // Creates target/ or target/screens/ when missing; PNG is lossless, so the quality value
        // 100 has no effect.
        file.parentFile?.mkdirs()
        file.outputStream().use { drawWindow(v, withDialogs).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
